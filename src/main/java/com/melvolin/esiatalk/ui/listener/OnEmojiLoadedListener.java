/*
 * UI listener with one no-argument callback, onEmojiLoaded.
 */
package com.melvolin.esiatalk.ui.listener;

public interface OnEmojiLoadedListener extends BaseUIListener {
    void onEmojiLoaded();
}
