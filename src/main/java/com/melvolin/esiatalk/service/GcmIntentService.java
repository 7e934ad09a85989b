/*
 * Handles GCM pushes on the IntentService worker thread. onCreate starts the SIP and application
 * services and creates a notification helper. onHandleIntent sorts each push first by its GCM
 * message type and then by the "messageType" extra. Depending on these it logs out by token, wakes
 * SIP for an incoming call, refreshes connections, shows marketing notifications or records an SMS
 * delivery status. Every path ends by releasing the wake lock held by GcmBroadcastReceiver.
 */
package com.melvolin.esiatalk.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientManager;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionManager;
import com.melvolin.esiatalk.data.xmpp.extensions.DeliveryReportSmsHandler;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.receiver.GcmBroadcastReceiver;
import com.melvolin.esiatalk.utils.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public static String TAG = GcmIntentService.class.getSimpleName();

    /**
     * Created in onCreate and used by the two marketing branches.
     */
    private Notification notification;
    private ISipService service;
    private boolean mIsBound;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private void startService() {
        // Started rather than only bound, so both services keep running after this intent service
        // stops.
        startService(new Intent(this, SipService.class));
        startService(new Intent(this, ApplicationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startService();
        notification = new Notification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsBound) {
            try {
                unbindService(mConnection);
                mIsBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // A push without extras does nothing beyond releasing the wake lock in finally.
            if (extras != null) {
                Log.i(TAG, "onHandleIntent: " + extras.toString());
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d(TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.d(TAG, "Deleted messages on server: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    Log.i(TAG, "Received: " + extras.toString());
                    // The default of -1 means no account state is stored. The server registration
                    // is then logged out by token and the push is not processed further.
                    int accountState = PreferencesManager.getInt(R.string.account_state_key, -1);
                    if (accountState == -1) {
                        Log.i(TAG, "Logout By Token");
                        RestClientManager.getInstance().logoutByToken(PreferencesManager.getString(R.string.registration_id, ""));
                    } else {

                        String msgType = extras.getString("messageType");
                        String collapse_key = extras.getString("collapse_key");
                        String call_to = "";
                        // Strips the prefix from the collapse key to get the target username. For
                        // example, "callbob" and "call_1bob" both give "bob". The first test
                        // excludes call_1, which also starts with "call" and would otherwise leave
                        // "_1bob". Any other prefix leaves call_to empty.
                        if (collapse_key.startsWith("call") && !collapse_key.startsWith("call_1")) {
                            call_to = collapse_key.replace("call", "");
                        } else if (collapse_key.startsWith("call_1")) {
                            call_to = collapse_key.replace("call_1", "");
                        } else if (collapse_key.startsWith("im")) {
                            call_to = collapse_key.replace("im", "");
                        }
                        String username = PreferencesManager.getString(R.string.account_username_key, "");
                        Log.d(TAG,"call to " + call_to);
                        Log.d(TAG,"collapse_key " + collapse_key + " username " + username);
                        if (msgType.equals("100")) { // INCOMING_CALL
                            // Calls pushed for any other username are dropped.
                            if (!call_to.equals(username)) {
                                return;
                            }
                            // Whether incoming calls pushed via GCM should start SIP registration
                            boolean registerFromPush = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean(
                                    Application.getInstance().getString(R.string.gcm_push_incoming_call_key), true);
                            Log.d(TAG, "Push Incoming Call from GCM: " + registerFromPush);
                            if (registerFromPush) {
                                if (extras.getString("server") != null) {
                                    // The "server" extra is split at ":" into host and port, which
                                    // are stored as the target for incoming registration. A value
                                    // without a colon makes ipAddress[1] throw, and the catch
                                    // below ends handling.
                                    String[] ipAddress = extras.getString("server").split(":");
                                    Log.d(TAG, "Seting IP for Incoming IP:" +
                                            ipAddress[0] + " PORT:" + ipAddress[1]);
                                    PreferencesManager.setString(R.string.incoming_rtsipserver, ipAddress[0]);
                                    PreferencesManager.setString(R.string.incoming_port, ipAddress[1]);
                                    PreferencesManager.setBoolean(R.string.incoming, true);
                                    PreferencesManager.setString(R.string.callerid, "+" + extras.getString("callerid"));
                                }
                                // The source is recorded only when none is stored yet, so a source
                                // set earlier is kept.
                                if (PreferencesManager.getString(R.string.call_incoming_from, "").equals("")) {
                                    PreferencesManager.setString(R.string.call_incoming_from, "GCM");
                                }
                                // Bound through the application: this intent service stops as soon as
                                // onHandleIntent returns, before the connection arrives, and its unbinding
                                // would drop it. The connection unbinds itself once SIP is started.
                                Application.getInstance().bindService(new Intent(this, SipService.class), mConnection, Context.BIND_AUTO_CREATE);
                            }

                        } else if (msgType.equals("200")) { // refresh connections
                            // Needs both a matching username and a logged-in session.
                            if (!call_to.equals(username) || !AccountSession.isLogin()) {
                                return;
                            }
                            ConnectionManager.getInstance().updateConnections(false);
                        } else if (msgType.equals("301")) { // MARKETING
                            String headeing = extras.getString("heading");
                            String content = extras.getString("marketingText");
                            notification.notificationForMarketing(headeing, content, null, null);
                        } else if (msgType.equals("303")) { // MARKETING with link
                            String headeing = extras.getString("heading");
                            String content = extras.getString("marketingText");
                            String link = extras.getString("link");
                            String linkshow = extras.getString("showLink");
                            notification.notificationForMarketing(headeing, content, link, linkshow);
                        } else if (msgType.equals("701")) { // DELIVERY REPORT
                            // The report names the chat id ("to"), the message id and the new
                            // status, which are handed on to mark the stored message.
                            String xmppId = extras.getString("to");
                            String messageId = extras.getString("messageID");
                            String status = extras.getString("status");
                            LogManager.d(TAG, xmppId + " " + messageId);
                            DeliveryReportSmsHandler.getInstance().markAsMessageToStatus(xmppId, messageId, status);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Kept in finally so the wake lock is released even when a branch returns early or
            // throws.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Calls sipStart(true) as soon as the binding connects. It then unbinds through the
     * application, which is the same context that made the binding, as unbinding requires.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ISipService.Stub.asInterface(iBinder);
            try {
                service.sipStart(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // SipService was started in onCreate, so it keeps running without this binding.
            Application.getInstance().unbindService(this);
            Log.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected");
            // Drops the stale proxy so it is not used after the SIP process goes away.
            service = null;
        }
    };

}
