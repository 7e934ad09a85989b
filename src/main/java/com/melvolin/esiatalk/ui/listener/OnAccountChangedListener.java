/*
 * Single-method UI listener that receives the account profiles as one String.
 */
package com.melvolin.esiatalk.ui.listener;

public interface OnAccountChangedListener extends BaseUIListener {
    void onAccountsChanged(String profiles);
}
