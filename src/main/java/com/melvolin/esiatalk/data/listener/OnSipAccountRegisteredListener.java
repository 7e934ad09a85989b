package com.melvolin.esiatalk.data.listener;

/**
 * Told when the SIP account registration succeeds or ends.
 */
public interface OnSipAccountRegisteredListener {
    void onRegistered();
    void onUnRegistered();
}
