/*
 * Handles incoming-call pushes that arrive as chat messages from the account's own server. When
 * the push preference is on, a body with the "plain|push|" prefix is parsed as JSON, and only
 * keyname call with messageType 100 is acted on. A push more than 45 seconds old is recorded as a
 * missed call, unless one already exists for that caller in the push's 45-second window; the
 * record is then broadcast and a notification is shown. A fresher push stores the SIP server, port
 * and caller id in preferences and binds SipService. Once the service is connected, sipStart(true)
 * is called on it. The service field holds the bound interface between connect and disconnect.
 */
package com.melvolin.esiatalk.data.xmpp.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.Jid;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.Notification;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.StringUtils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

public class IncomingCallHandler implements OnPacketListener {

    private static final String TAG = IncomingCallHandler.class.getSimpleName();
    private static final IncomingCallHandler instance = new IncomingCallHandler();
    private static final String PREFIX_CALL_MESSAGE = "plain|push|";
    /**
     * Set when SipService connects and cleared when it disconnects.
     */
    private ISipService service;
    static {
        Application.getInstance().addManager(instance);
    }

    public static IncomingCallHandler getInstance() {
        return instance;
    }

    private IncomingCallHandler() {

    }

    public boolean isValidIncomingCallMessage(String message) {
        return message.startsWith(PREFIX_CALL_MESSAGE);
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {

        if (connection instanceof AccountItem) {
            String account = ((AccountItem) connection).getAccount();

            // Call pushes come from the account's own chat server (its push sender); a sender on
            // any other server is not taken.
            if (bareAddress != null && connection.getServerName().equalsIgnoreCase(Jid.getServer(bareAddress))) {

                String body = null;
                boolean isCallPush = false;

                // Both preference reads default to true when the key was never set.
                final boolean pushIncomingCall = PreferencesManager.getBoolean(R.string.im_push_incoming_call_key, true);
                if (pushIncomingCall) {

                    if (packet instanceof Message) {

                        Message message = (Message) packet;
                        body = message.getBody();


                        if (body != null) {
                            // get the value of pushIncomingCall from IM setting
                            final boolean imPushIncomingCall = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean(Application.getInstance().getString(R.string.im_push_incoming_call_key), true);
                            if (body.startsWith(PREFIX_CALL_MESSAGE) && imPushIncomingCall) {
                                isCallPush = true;
                            }

                           LogManager.d(TAG, "Push incoming call from IM: " + imPushIncomingCall);

                            if (isCallPush) {
                                body = body.replace(PREFIX_CALL_MESSAGE, "");

                                Log.d(TAG, "body: " + body);
                                try {
                                    JSONObject o = new JSONObject(body);

                                    if (o.get("keyname").toString().equalsIgnoreCase("call") && o.get("messageType").toString().equalsIgnoreCase("100")) {
                                        // The server field is expected as "host:port": server[0]
                                        // is the host, server[1] the port. Without a colon,
                                        // server[1] throws in the ringing branch and the push is
                                        // dropped by the catch below.
                                        String[] server = o.get("server").toString().split(":");
                                        String timestamp = o.get("timestamp").toString();
                                        // Only the first space-separated token is used, as epoch
                                        // seconds.
                                        String[] unix_timestamp = o.get("unix_timestamp").toString().split(" ");
                                        String callerId = o.get("callerid").toString();

                                        long now = System.currentTimeMillis() / 1000;

                                        // Age of the push in seconds. A push sent 50 s ago gives
                                        // 50 > 45 and is treated as missed; one exactly 45 s old
                                        // still rings.
                                        double timeDiff = now - Long.parseLong(unix_timestamp[0]);
                                        Log.d(TAG, "Diff time: " + timeDiff);
                                        if (timeDiff > 45) {
                                            // Too late to answer: record it as a missed call unless already recorded
                                            long leftRange = Long.parseLong(unix_timestamp[0]) * 1000;
                                            long rightRange = (leftRange) + (45 * 1000);
                                            String callTime = StringUtils.getSmartTimeText(new Date(leftRange), 0);

                                            Log.d(TAG, "leftRange: " + leftRange + " rightRange: " + rightRange);
                                            List<CallerInfo> calllist = new Select().from(CallerInfo.class).where("phone_number = ?", callerId).where("timestamp >= ?", leftRange).where("timestamp <= ?", rightRange).execute();
                                            if (calllist.size() == 0) {

                                                // The lookup is given the caller id with a leading
                                                // "+".
                                                final CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(Application.getInstance(), new StringBuffer("+").append(callerId).toString());
                                                Log.d(TAG, "caller info " + callerInfo.name);
                                                // Stored in milliseconds at the push time, so the
                                                // record falls inside the window that later
                                                // duplicate checks query. start_time and end_time
                                                // are both the current time in seconds.
                                                callerInfo.timestamp = Long.parseLong(unix_timestamp[0]) * 1000;
                                                callerInfo.call_type = "missed";
                                                callerInfo.read = 0;

                                                callerInfo.start_time = System.currentTimeMillis() / 1000;
                                                callerInfo.end_time = System.currentTimeMillis() / 1000;
                                                callerInfo.save();

                                                // Sends the CALL broadcast so receivers of that
                                                // action learn of the new record.
                                                Application.getInstance().sendBroadcast(new Intent("com.melvolin.esiatalk.CALL"));

                                                Notification notification = new Notification(Application.getInstance());
                                                notification.showNotificationForMissedCall(callerInfo.phoneNumber, callTime);
                                            }
                                        } else {
                                            Log.d(TAG, "Register Incoming call from XMPP");
                                            // Stores the server, port, incoming flag and caller id
                                            // in preferences before the service is bound.
                                            PreferencesManager.setString(R.string.incoming_rtsipserver, server[0]);
                                            PreferencesManager.setString(R.string.incoming_port, server[1]);
                                            PreferencesManager.setBoolean(R.string.incoming, true);
                                            PreferencesManager.setString(R.string.callerid, callerId);
                                            // The source is set to IM only when empty, so a value
                                            // already stored is kept.
                                            if (PreferencesManager.getString(R.string.call_incoming_from, "").equals("")) {
                                                PreferencesManager.setString(R.string.call_incoming_from, "IM");
                                            }


                                            ServiceConnection serviceConnection = new ServiceConnection() {


                                                @Override
                                                public void onServiceConnected(ComponentName className, IBinder binder) {
                                                    // The binder is wrapped in the ISipService interface
                                                    // before sipStart can be called on it.
                                                    service = ISipService.Stub.asInterface(binder);
                                                    // SERVICE BOUND

                                                    try {
                                                        service.sipStart(true);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Log.i(TAG, "onServiceConnected");
                                                }

                                                @Override
                                                public void onServiceDisconnected(ComponentName className) {
                                                    // SERVICE UNBOUND
                                                    Log.i(TAG, "onServiceDisconnected");
                                                    service = null;
                                                }
                                            };

                                            // BIND_AUTO_CREATE creates SipService if it is not
                                            // running; the call itself starts in
                                            // onServiceConnected above.
                                            Application.getInstance().bindService(new Intent(Application.getInstance(), SipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                                        }
                                    }

                                } catch (Exception ex) {
                                    // A parse error, missing field or bad number in the push is
                                    // logged, and the push is dropped.
                                    Log.d(TAG, "Exception: " + ex.getMessage());
                                }
                            }

                        }

                    }

                }

            }
        }
    }
}
