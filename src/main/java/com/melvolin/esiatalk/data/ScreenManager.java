/*
 * Ties the screen state to the connection and wakes the screen for incoming notifications.
 * onScreen handles screen-on and screen-off intents, which reach the app through a ScreenReceiver
 * registered in onInitialized. Screen-off schedules a wake-up alarm that broadcasts a GoDisconnect
 * intent after a delay, and screen-on cancels that alarm and refreshes connections; both happen
 * only while a session id is stored. handleNotification stamps the shared static
 * sLastNotificationTime and, when the screen is off, runs turnOnScreen on a worker thread, which
 * holds a wake lock until no new notification has arrived for about three seconds. onClose cancels
 * the alarm and unregisters the receiver.
 */
package com.melvolin.esiatalk.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.data.listener.OnCloseListener;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.service.receiver.GoDisconnect;
import com.melvolin.esiatalk.service.receiver.ScreenReceiver;
import com.melvolin.esiatalk.utils.Log;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenManager implements OnInitializedListener, OnCloseListener {

    private static final String TAG = ScreenManager.class.getSimpleName();

    /**
     * Created in the static block and added to the Application's managers there, so it is
     * registered as soon as the class loads.
     */
    private static final ScreenManager instance;
    private final ScreenReceiver screenReceiver;
    private final PendingIntent goDisconnectIntent;
    private final AlarmManager alarmManager;
    private PowerManager mPowerManager;
    /**
     * Wall-clock time of the latest handleNotification call; turnOnScreen reads it from its worker
     * thread to decide how long to keep the screen on.
     */
    private static long sLastNotificationTime;

    public static ScreenManager getInstance() {
        return instance;
    }

    static {
        instance = new ScreenManager();
        Application.getInstance().addManager(instance);
    }

    private ScreenManager() {
        screenReceiver = new ScreenReceiver();
        // One PendingIntent with request code 0 is used both to set and to cancel, so the cancel
        // calls in onScreen and onClose match the alarm set on screen-off.
        goDisconnectIntent = PendingIntent.getBroadcast(Application.getInstance(), 0, GoDisconnect.createIntent(Application.getInstance()), 0);
        alarmManager = (AlarmManager) Application.getInstance().getSystemService(Context.ALARM_SERVICE);
        mPowerManager = (PowerManager) Application.getInstance().getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onInitialized() {
        final IntentFilter intentScreenReceiver = new IntentFilter();
        intentScreenReceiver.addAction(Intent.ACTION_SCREEN_ON);
        intentScreenReceiver.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts only reach receivers registered at runtime, so this
        // registration is what delivers screen events.
        Application.getInstance().registerReceiver(screenReceiver, intentScreenReceiver);
    }

    @Override
    public void onClose() {
        alarmManager.cancel(goDisconnectIntent);
        // Assumes onInitialized registered the receiver; unregistering one that was never
        // registered throws IllegalArgumentException.
        Application.getInstance().unregisterReceiver(screenReceiver);
    }

    /**
     * Returns the wall-clock time milliSeconds from now, as RTC_WAKEUP expects; for 420000 it is
     * the current time plus 420000 ms.
     */
    private long getTime(int milliSeconds) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, milliSeconds);
        LogManager.d(TAG, "[GoDisconnect]" + System.currentTimeMillis() + " " + milliSeconds + " " + calendar.getTimeInMillis());
        return calendar.getTimeInMillis();
    }

    public void onScreen(Intent intent) {
        final int goDisconnect = connectionGoDisconnect();

        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (AccountSession.isLogin()) {
                LogManager.d(TAG, "GoDisconnect alarmManager cancel");
                alarmManager.cancel(goDisconnectIntent);
                // With the screen back on, the pending disconnect is dropped and the connections
                // are refreshed.
                ConnectionManager.getInstance().updateConnections(false);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // The delay comes from connectionGoDisconnect; a negative value would skip scheduling.
            if (AccountSession.isLogin() && goDisconnect >= 0) {
                LogManager.d(TAG, "getTime(goDisconnect): " + getTime(goDisconnect));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    LogManager.d(TAG, "goDisconnect >= KITKAT");
                    // From KitKat on, set() may be deferred and batched by the system, so setExact
                    // keeps the disconnect at the chosen time.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, getTime(goDisconnect),
                            goDisconnectIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, getTime(goDisconnect), goDisconnectIntent);
                }
            }
        }
    }

    /**
     * Delay in milliseconds between screen-off and the GoDisconnect broadcast: 420000 on KitKat
     * and later, 300000 before.
     */
    public static int connectionGoDisconnect() {
        final int goDisconnect;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            goDisconnect = 420000;
        } else {
            goDisconnect = 300000;
        }

        return goDisconnect;
    }

    public void handleNotification() {
        // Stamped before the screen check so an already running turnOnScreen loop sees the new
        // time and extends its wait.
        sLastNotificationTime = System.currentTimeMillis();
        final boolean isScreenOn;
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && mPowerManager.isInteractive()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && mPowerManager.isScreenOn()) {
            isScreenOn = true;
        } else {
            isScreenOn = false;
        }
        Log.d(TAG, "handleNotification isScreenOn: " + isScreenOn);
        if (!isScreenOn) {
            // A new single-thread executor runs the blocking turnOnScreen off the caller's thread;
            // shutdown lets that one task finish and then ends the thread.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    turnOnScreen();
                }
            });
            executor.shutdown();
        }
    }

    @SuppressWarnings("deprecation")
    private void turnOnScreen() {
        final boolean bright = false;
        final PowerManager.WakeLock wakeLock;
        // A dim screen lock combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when it is
        // acquired, rather than only keeping it on.
        int wakeLockFlags = bright ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK :
                PowerManager.SCREEN_DIM_WAKE_LOCK;
        wakeLockFlags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
        wakeLock = mPowerManager.newWakeLock(wakeLockFlags, "Screen Notifications");
        wakeLock.acquire();

        // keep the screen on until no notification arrived for the wait period
        final long WAIT_BEFORE_RELEASE = 3000;
        long sleepTime = WAIT_BEFORE_RELEASE;
        do {
            Log.d(TAG, "Sleeping for " + sleepTime);
            SystemClock.sleep(sleepTime);
            // Remaining time is measured from the latest notification: with notifications at t=0
            // and t=2500, the first sleep ends at 3000 and gives 2500, the next ends at 5500 and
            // gives 0, so the loop stops and the lock is released.
            sleepTime = sLastNotificationTime + WAIT_BEFORE_RELEASE - System.currentTimeMillis();
        } while (sleepTime > 1000);

        wakeLock.release();
    }
}
