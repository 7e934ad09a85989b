/*
 * Callback for a finished request, given the HTTP status, the parsed IabLogs, the IabLogDBModel
 * and the raw response.
 */
package com.melvolin.esiatalk.utils.iab;

import com.melvolin.esiatalk.model.IabLogDBModel;
import com.melvolin.esiatalk.model.IabLogs;

public interface OnSendingRequest {

    void onFinish(int httpStatusCode, IabLogs parsedResponse, IabLogDBModel dbModel, String response);

}
