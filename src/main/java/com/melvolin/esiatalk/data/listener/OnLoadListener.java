package com.melvolin.esiatalk.data.listener;

/**
 * Called once at start-up, off the UI thread, before onInitialized.
 */
public interface OnLoadListener extends BaseManagerInterface {
    void onLoad();
}
