package com.melvolin.esiatalk.utils;

import android.os.HandlerThread;

public class Threading {

    /**
     * Quits the thread's looper and, if asked, waits for the thread to end.
     */
    public static void stopHandlerThread(HandlerThread handlerThread, boolean wait) {
        if (handlerThread == null) {
            return;
        }
        handlerThread.quit();
        if (wait && handlerThread != Thread.currentThread()) {
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
