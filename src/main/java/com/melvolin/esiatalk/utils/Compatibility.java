package com.melvolin.esiatalk.utils;

import android.media.AudioManager;
import android.os.Build;

public class Compatibility {

    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * The audio stream of a call: Bluetooth SCO when the user wants Bluetooth, the voice call
     * stream otherwise.
     */
    public static int getInCallStream(boolean requestBluetooth) {
        return requestBluetooth ? AudioManager.STREAM_BLUETOOTH_SCO : AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * The contacts provider filters numbers as well as names, so number searches are kept.
     */
    public static boolean shouldNotFilterNumber() {
        return false;
    }
}
