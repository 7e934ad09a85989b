package com.melvolin.esiatalk.data.listener;

/**
 * Called once on the UI thread after every manager has loaded.
 */
public interface OnInitializedListener extends BaseManagerInterface {
    void onInitialized();
}
