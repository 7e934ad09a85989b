package com.melvolin.esiatalk.data.listener;

/**
 * Called when the application closes its managers.
 */
public interface OnCloseListener extends BaseManagerInterface {
    void onClose();
}
