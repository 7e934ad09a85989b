/*
 * Callback that receives either the list of Denom results or an error message.
 */
package com.melvolin.esiatalk.utils.iab;

import java.util.List;

public interface OnRequestListDenom {

	void onSuccess(List<Denom> data);
	
    void onError(String message);
    
}
