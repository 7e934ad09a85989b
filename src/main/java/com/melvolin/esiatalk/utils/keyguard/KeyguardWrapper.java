package com.melvolin.esiatalk.utils.keyguard;

import android.app.Activity;

/**
 * Lets a screen (the in-call screen) show over the lock screen.
 */
public abstract class KeyguardWrapper {

    public static KeyguardWrapper getKeyguardManager() {
        return new Keyguard5();
    }

    public abstract void initActivity(Activity activity);

    public abstract void lock();

    public abstract void unlock();
}
