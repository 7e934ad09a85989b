/*
 * UI listener whose one callback receives the balance as a boxed Double.
 */
package com.melvolin.esiatalk.ui.listener;

public interface OnBalanceChangedListener extends BaseUIListener {
    void onBalanceChanged(Double balance);
}
