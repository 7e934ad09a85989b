/*
 * KeyguardWrapper variant that lets an activity's window appear over the lock screen, with lock
 * and unlock doing nothing.
 */
package com.melvolin.esiatalk.utils.keyguard;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Keyguard5 extends KeyguardWrapper {

    @Override
    public void initActivity(Activity activity) {
        Window w = activity.getWindow();
        // The mask equals the flag, so only FLAG_SHOW_WHEN_LOCKED is set and the window's other
        // flags are left unchanged.
        w.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void lock() {
        // nop
    }

    @Override
    public void unlock() {
        // nop
    }
}
