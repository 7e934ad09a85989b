/*
 * Drives the screen and battery receivers with real broadcasts and checks how they steer one
 * signed-in chat account. Screen off schedules a GoDisconnect alarm. Firing it drops or keeps the
 * connection depending on battery level and power source. Screen on cancels the alarm and brings
 * the connection back. Battery state is sent as sticky ACTION_BATTERY_CHANGED broadcasts that
 * BatteryStatusManager reads into its fields, and each step idles the main looper so receivers run
 * before the asserts.
 */
package com.melvolin.esiatalk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.BatteryManager;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.data.xmpp.ChatAccounts;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.account.AccountManager;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionState;
import com.melvolin.esiatalk.service.receiver.BatteryReceiver;
import com.melvolin.esiatalk.service.receiver.GoDisconnect;
import com.melvolin.esiatalk.service.receiver.ScreenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        app = Application.getInstance();
        ShadowLooper.idleMainLooper();
        // The managers registered their receivers with the first Application of this JVM; a later
        // test's Application gets them as its start would.
        registerIfMissing(ScreenManager.getInstance(), ScreenReceiver.class);
        registerIfMissing(BatteryStatusManager.getInstance(), BatteryReceiver.class);
    }

    /**
     * Scans the shadow's registered receivers and calls onInitialized only when none is of the
     * given class, so a receiver is never registered twice for the same Application.
     */
    private void registerIfMissing(OnInitializedListener manager, Class<? extends BroadcastReceiver> receiver) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (receiver.isInstance(w.getBroadcastReceiver()))
                return;
        manager.onInitialized();
    }

    /** The alarm service ScreenManager schedules with. */
    private ShadowAlarmManager alarms() throws Exception {
        // Reads ScreenManager's private alarmManager field by reflection; renaming that field
        // breaks this lookup with NoSuchFieldException.
        Field f = ScreenManager.class.getDeclaredField("alarmManager");
        f.setAccessible(true);
        return shadowOf((AlarmManager) f.get(ScreenManager.getInstance()));
    }

    @Test
    public void screenOffDisconnectsOnLowBatteryAndScreenOnReconnects() throws Exception {
        String mdn = ChatAccounts.randomMdn();
        TestSupport.signedIn(mdn, ChatAccounts.PASSWORD);
        AccountItem item = AccountManager.getInstance().getAccount(ChatAccounts.addToApp(mdn));
        // Half full, on battery
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_PRESENT, true));
        ShadowLooper.idleMainLooper();
        // The level must reach BatteryStatusManager before screen off, since firing the alarm
        // later acts on it: 50 of a scale of 100 gives 50.
        assertEquals(50, BatteryStatusManager.getInstance().procentase);

        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("screen off sets the GoDisconnect alarm", alarm);
        assertEquals(GoDisconnect.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm must lie at least 420000 ms, seven minutes, after the broadcast; taking the
        // time before sending keeps the check independent of how long the receiver ran.
        assertTrue(alarm.getTriggerAtMs() >= before + 420000);

        // Sends the alarm's PendingIntent by hand instead of waiting, so GoDisconnect runs now
        // with the 50 percent unplugged state set above.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("save mode on low battery closes the chat connection", ConnectionState.offline, item.getState());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals("screen on cancels the alarm", null, alarms().peekNextScheduledAlarm());
        // Reconnecting goes over the network, so the state is polled for up to ten seconds instead
        // of being checked right after idling.
        TestSupport.waitFor(() -> item.getState() == ConnectionState.connected, 10);
        assertEquals(ConnectionState.connected, item.getState());
    }

    /**
     * Sends a sticky battery broadcast at percent of 100 with the given plug type, where 0 is
     * none, and marks it discharging when unplugged and charging otherwise, then idles so
     * BatteryStatusManager has read it.
     */
    private void battery(int percent, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void goDisconnectKeepsTheChatWhileOnAcOrAboveSeventyPercent() throws Exception {
        String mdn = ChatAccounts.randomMdn();
        TestSupport.signedIn(mdn, ChatAccounts.PASSWORD);
        AccountItem item = AccountManager.getInstance().getAccount(ChatAccounts.addToApp(mdn));

        // The three cases pin the boundary: 50 percent on AC keeps the chat, 71 percent off power
        // keeps it, and 70 percent on USB drops it, so USB does not keep it at 70 and 70 itself is
        // not above the limit.
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendBroadcast(GoDisconnect.createIntent(app));
        ShadowLooper.idleMainLooper();
        assertEquals("charging on AC", ConnectionState.connected, item.getState());

        battery(71, 0);
        assertFalse("a present battery on no power is not charging", BatteryStatusManager.getInstance().charging);
        app.sendBroadcast(GoDisconnect.createIntent(app));
        ShadowLooper.idleMainLooper();
        assertEquals("above 70 percent", ConnectionState.connected, item.getState());

        battery(70, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendBroadcast(GoDisconnect.createIntent(app));
        ShadowLooper.idleMainLooper();
        assertEquals("70 percent on USB", ConnectionState.offline, item.getState());
    }
}
