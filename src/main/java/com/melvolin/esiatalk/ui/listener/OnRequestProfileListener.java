/*
 * Profile-request callback with success and error paths; unlike its siblings, it does not extend
 * BaseUIListener.
 */
package com.melvolin.esiatalk.ui.listener;

import com.melvolin.esiatalk.model.Profile;

public interface OnRequestProfileListener {
    void onComplete(Profile profile);
    void onError(String errorText);
}
