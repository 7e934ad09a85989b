/*
 * UI listener that receives the new AccountSession.Status through onSessionChanged.
 */
package com.melvolin.esiatalk.ui.listener;

import com.melvolin.esiatalk.data.account.AccountSession;

public interface OnSessionChangedListener extends BaseUIListener {
    void onSessionChanged(AccountSession.Status status);
}
