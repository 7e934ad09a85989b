/*
 * UI listener with one logout callback; ActivityWrapper implements it by finishing itself.
 */
package com.melvolin.esiatalk.ui.listener;

public interface OnLogoutUIListener extends BaseUIListener {
    void logout();
}
