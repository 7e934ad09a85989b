/*
 * UI listener with two no-argument callbacks, one for status changes and one for photo changes.
 */
package com.melvolin.esiatalk.ui.listener;

public interface OnProfileChangedListener extends BaseUIListener {
    void onStatusChanged();
    void onPhotoChanged();
}
