/*
 * Turns SIP stack callbacks about registration, incoming calls, call state and RTP statistics into
 * broadcasts, call notifications, ring and tone control and launches of the in-call screen. Each
 * call's SipCallSession is kept in a map keyed by stack call id and refreshed from the stack's
 * CallInfo on every event. Call-state broadcasts are posted to a HandlerThread worker, which sends
 * them while holding a partial wake lock; the callbacks hold the same lock while they run.
 * initService must run before any callback, because it sets the service, notification, handler and
 * locks that every path dereferences. pjService.currentCall is shared state: an incoming call
 * answered with 180 becomes current, disconnect clears it, and events for any other call are
 * ignored.
 */
package com.melvolin.esiatalk.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientManager;
import com.melvolin.esiatalk.data.listener.OnSipAccountRegisteredListener;
import com.melvolin.esiatalk.model.RTPStatistic;
import com.melvolin.esiatalk.service.Notification;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.SipUri;
import com.melvolin.esiatalk.utils.Threading;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.rtpStatisticParam;

/**
 * Implements the observer the SIP layer calls back on; all state below lives for as long as
 * initService and stopService bracket it.
 */
public class UAStateReceiver implements PjSipObserver {
    private static final String THIS_FILE = "UAStateReceiver";

    /**
     * Told about registration outcomes, but only when no call is current; it is set to null on
     * failed registration and on disconnect, so it must be set again after either.
     */
    public OnSipAccountRegisteredListener registeredListener;

    // Message codes
    public static final int INCOMING_CALL = 1;
    /**
     * These codes are used as Message.what values for the worker; only CALL_STATE leads to any
     * work there.
     */
    public static final int CALL_STATE = 2;
    public static final int REG_STATE = 3;
    public static final int BUDDY_STATE = 4;

    /**
     * Same action string as the platform phone-state broadcast, so receivers of that broadcast can
     * also pick up this one.
     */
    private static final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";

    /**
     * Assigned in initService; nearly every method reads pjService.service or
     * pjService.mediaManager through it.
     */
    private PjSipService pjService;

    private Notification notification;

    private HandlerThread handlerThread;
    private WorkerHandler msgHandler;
    /**
     * eventLock is reference counted and held only while one event is processed; ongoingCallLock
     * is not reference counted and is held for the life of a call.
     */
    private PowerManager.WakeLock eventLock;
    private PowerManager.WakeLock ongoingCallLock;

    /**
     * Only mirrors successful acquire and release pairs so the log shows how many references are
     * still held.
     */
    int eventLockCount = 0;

    // Lock management
    private void lockCpu() {
        // Holds the CPU awake while an event is processed; the counter follows the lock.
        if (eventLock != null) {
            Log.d(THIS_FILE, "< LOCK CPU");
            eventLock.acquire();
            // The count only moves when a lock exists, so it stays zero before initService.
            eventLockCount++;
        }
    }

    private void unlockCpu() {
        // The isHeld check avoids releasing a reference-counted lock that has no references left,
        // which would throw.
        if (eventLock != null && eventLock.isHeld()) {
            eventLock.release();
            eventLockCount--;
            Log.d(THIS_FILE, "> UNLOCK CPU " + eventLockCount);
        }
    }

    /**
     * True only when the last registration callback produced exactly "Registration successful"; it
     * is read and written under this object's monitor.
     */
    private boolean registered = false;

    /**
     * Synchronized on the same monitor as the block in notifyRegState, so a listener set right
     * after a successful registration is still told, but only while no call is current.
     */
    public synchronized void setRegisteredListener(OnSipAccountRegisteredListener registeredListener) {
        this.registeredListener = registeredListener;
        // The account may have registered before the listener was set
        if (registered && registeredListener != null && pjService.currentCall == null) {
            registeredListener.onRegistered();
        }
    }

    // Broadcast changes
    // ------------------

    private static class WorkerHandler extends Handler {
        /**
         * A weak reference, so messages still queued do not keep the receiver alive; a collected
         * receiver makes handleMessage drop the message.
         */
        WeakReference<UAStateReceiver> sr;

        public WorkerHandler(Looper looper, UAStateReceiver r) {
            super(looper);
            Log.d(THIS_FILE, "Create async worker !!!");
            sr = new WeakReference<>(r);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UAStateReceiver ua_state_receiver = sr.get();
            if (ua_state_receiver != null) {
                // Wraps the broadcast in the event wake lock so the device cannot sleep halfway
                // through sending it.
                ua_state_receiver.lockCpu();

                // REG_STATE and INCOMING_CALL messages are accepted but fall through to default
                // and do nothing.
                switch (msg.what) {
                    case CALL_STATE:
                        ua_state_receiver.onBroadcastCallState((SipCallSession) msg.obj);
                        break;
                    case UAStateReceiver.REG_STATE:
                    default:
                        break;
                }

                ua_state_receiver.unlockCpu();
            }
        }
    }

    // Minimum delay between two launches of the in-call screen
    static final long LAUNCH_TRIGGER_DELAY = 2000;

    // Application specific
    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expires) {
        // Builds the log text from two inputs: expires 3600 with code 200 gives "Registration
        // successful", expires 0 with 200 gives "Unregistration successful", and code 403 gives
        // "Registration failed: " plus the reason.
        lockCpu();
        Log.d(THIS_FILE, "notifyRegState code " + code + " reason " + reason + " exp " + expires);

        String msg_str = "";
        if (expires == 0) {
            msg_str += "Unregistration";
        } else {
            msg_str += "Registration";
        }

        // Integer division puts every 2xx code in the success branch, for example 202 / 100 = 2.
        if (code.swigValue() / 100 == 2) {
            msg_str += " successful";
        } else {
            msg_str += " failed: " + reason;

            // On failure the account state is broadcast, the setup tone stops and the listener is
            // dropped, so the onUnRegistered branch below can only run after a successful
            // unregistration.
            onBroadcastRegisterState(new SipProfileState(pjService.getAccount()));
            pjService.service.setupTone.stopTone();
            registeredListener = null;
        }

        synchronized (this) {
        // Any text but the exact success string, including "Unregistration successful", clears the
        // flag.
        registered = msg_str.equalsIgnoreCase("Registration successful");
        if (msg_str.equalsIgnoreCase("Registration successful")) {
            if (registeredListener != null && pjService.currentCall == null) {
                registeredListener.onRegistered();
            }
        } else {
            if (registeredListener != null && pjService.currentCall == null) {
                registeredListener.onUnRegistered();
            }
        }
        }

        Log.i(THIS_FILE, msg_str);

        // Only a 200 with expires 0 counts as a finished unregistration; the tone also stops
        // there.
        if (code == pjsip_status_code.PJSIP_SC_OK && expires == 0) {
            pjService.service.setupTone.stopTone();
        }

        // Posted for the worker, which currently ignores REG_STATE.
        msgHandler.sendMessage(msgHandler.obtainMessage(REG_STATE, msg_str));
        unlockCpu();
    }

    @Override
    public void notifyAccountState(PjSipAccount account) {
        onBroadcastRegisterState(new SipProfileState(account));
    }

    /**
     * Copies the map values into an array in HashMap iteration order, not by call id; after
     * stopService has set the map to null it returns an empty array.
     */
    public SipCallSession[] getCalls() {
        SipCallSession[] sessions;
        if (callsList != null) {
            sessions = new SipCallSession[callsList.size()];
            int i = 0;
            for (Map.Entry<Integer, SipCallSession> entry : callsList.entrySet()) {
                sessions[i] = entry.getValue();
                i++;
            }
        } else {
            sessions = new SipCallSession[0];
        }
        return sessions;
    }

    /**
     * Entries are added or refreshed by updateCallInfoFromStack and stay after a call ends, which
     * is why readers check isAfterEnded.
     */
    private HashMap<Integer, SipCallSession> callsList = new HashMap<>();

    @Override
    public void notifyIncomingCall(PjSipCalls call) {
        // Holds the event lock; the early return for a rejected call releases it by hand because
        // that path is outside the try and its finally.
        lockCpu();
        boolean ongoingSipCall = false;
        if (pjService != null
                && pjService.service != null) {
            SipCallSession[] activesCalls = getCalls();
            if (activesCalls != null) {
                // The are existing calls
                for (SipCallSession aCall : activesCalls) {
                    // Ended sessions are skipped; any other live call either makes this one be
                    // rejected or marks that ringing must not start.
                    if (!aCall.isAfterEnded()) {
                        if (aCall.getCallId() != call.getId()) {
                            // There is an active call that is not this one
                            if (!pjService.service.supportMultipleCalls) {

                                // Reject call here...not support multiple calls
                                Log.e(THIS_FILE, "Settings to not support two call at the same time !!!");
                                CallOpParam prm = new CallOpParam();
                                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                                try {
                                    // Answering with 486 Busy Here is a final response, so the new
                                    // call is refused; stack errors here are ignored.
                                    call.answer(prm);
                                } catch (Exception e) {
                                }
                                unlockCpu();
                                return;
                            }
                            ongoingSipCall = true;
                        }
                    }
                }
            }
        }
        try {
            // Creates or refreshes the session for this call id and stores it in the map before
            // anything else uses it.
            SipCallSession callInfo = updateCallInfoFromStack(call);
            Log.d(THIS_FILE, "Incoming call");

            // Ringing
            if (!ongoingCallLock.isHeld()) {
                ongoingCallLock.acquire();
            }

            callInfo.setIncoming(true);


            // Important notification to be uptap by user :
            notification.showNotificationForCall(callInfo);

            CallOpParam prm = new CallOpParam();

            // If a call is already current the new one gets 486 through hangup; otherwise it gets
            // 180 Ringing, becomes current, opens the in-call screen and rings unless another call
            // was live.
            if (pjService.currentCall != null) {
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                try {
                    call.hangup(prm);
                } catch (Exception e) {
                }
            } else {
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                try {
                    call.answer(prm);
                } catch (Exception e) {
                }
                pjService.currentCall = call;
                launchCallHandler(callInfo);
                if (!ongoingSipCall) {
                    // Only for first call managed
                    Log.i(THIS_FILE, "Remote Contact " + callInfo.getRemoteContact());
                    pjService.mediaManager.startRing(callInfo.getRemoteContact());
                }
            }

            // Ack the incoming
            msgHandler.sendMessage(msgHandler.obtainMessage(INCOMING_CALL, callInfo));
        } catch (SipService.SameThreadException e) {
            // Do nothing
            e.printStackTrace();
        } finally {
            unlockCpu();
        }
    }

    @Override
    public void notifyCallState(PjSipCalls call) {
        lockCpu();
        Log.d(THIS_FILE, "Call state << ");
        try {
            // Only the current call is handled; the return still passes through finally, so the
            // event lock is released.
            if (pjService.currentCall == null || call.getId() != pjService.currentCall.getId()) {
                return; // Ignore
            }

            // Update sip session
            final SipCallSession callInfo = updateCallInfoFromStack(call);
            int status_code = callInfo.getLastStatusCode();
            int call_state = callInfo.getCallState();

            int mediaStatus = callInfo.getMediaStatus();

            // For media status values 1 and 3 the software volume is applied again.
            if (mediaStatus == 1 || mediaStatus == 3) {
                if (pjService.mediaManager != null) {
                    Log.d(THIS_FILE, "Adjust software volume");
                    pjService.mediaManager.setSoftwareVolume();
                }
            }

            CallInfo ci = null;
            try {
                ci = call.getInfo();
            } catch (Exception e) {
                // It's ok here...
                e.printStackTrace();
            }

            // Manage ringer
            Log.i(THIS_FILE, "Status code " + status_code + " is incoming " + callInfo.isIncoming());
            // For outgoing calls both 180 and 183 stop the setup tone; for incoming calls only 180
            // does.
            if (!callInfo.isIncoming()) {
                if (status_code == pjsip_status_code.PJSIP_SC_PROGRESS.swigValue()
                        || status_code == pjsip_status_code.PJSIP_SC_RINGING.swigValue()) {
                    pjService.service.setupTone.stopTone();
                }
            } else if (status_code == pjsip_status_code.PJSIP_SC_RINGING.swigValue()) {
                pjService.service.setupTone.stopTone();
            }

            // Early media state
            if (callInfo.getCallState() == 3) {
                notification.showNotificationForCall(callInfo);
                pjService.mediaManager.broadcastMediaChanged();
            }

            // A 487 on an incoming call marks it missed only if CallInfo could be read and the
            // network is online, then stops ringing, tone and the registration timer.
            if (status_code == pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue()) {
                if (callInfo.isIncoming()) {
                    // Consider call is missed if we haven't answer yet this call
                    if (ci != null && Utils.isNetworkOnline(pjService.service)) {
                        callInfo.setIsMissedCall(true);
                    }
                    pjService.mediaManager.stopRing();
                    pjService.service.setupTone.stopTone();
                    pjService.service.stopRegTimer();
                }
            }

            // A 200 means the call was answered, so ringing and the tone stop and media listeners
            // are told.
            if (status_code == pjsip_status_code.PJSIP_SC_OK.swigValue()) {
                pjService.mediaManager.stopRing();
                pjService.service.setupTone.stopTone();
                pjService.service.stopRegTimer();
                pjService.mediaManager.broadcastMediaChanged();
            }

            if (ci != null) {
                Log.d(THIS_FILE, "disconnected immediate stop required stuffs callstate " + ci.getStateText() + " role " + ci.getRole() + " last reason " + ci.getLastReason() + " last status code " + ci.getLastStatusCode());
            }
            // Disconnected state
            if (ci != null && (call_state == SipCallSession.STATE_DISCONNECTED)) {
                if (pjService.mediaManager != null) {
                    // Audio focus and settings are only reset when no other incoming call is still
                    // ringing, so a second ringing call keeps its ringer.
                    if (getRingingCall() == null) {
                        pjService.mediaManager.stopRingAndUnfocus();
                        pjService.mediaManager.resetSettings();
                    }
                    pjService.mediaManager.unsetAudioInCall();
                }

                // Stop keep alive
                if (ongoingCallLock != null && ongoingCallLock.isHeld()) {
                    ongoingCallLock.release();
                }

                // With the debug preference on, any final status other than 200 is shown to the
                // user, for example "486 / Call disconnected: Busy Here".
                if (callInfo.getLastStatusCode() != 200 &&
                        PreferencesManager.getBoolean(R.string.debug_state_key, false)) {
                    pjService.service.notifyUserOfMessage(callInfo.getLastStatusCode()
                            + " / " + callInfo.getLastStatusComment());
                }

                call.setRTCPon(false);
                // Clearing currentCall makes later events for this call return early at the id
                // check.
                pjService.currentCall = null;

                Log.d(THIS_FILE, "call session " + callInfo.toString());
                // Statistics are only sent for calls that reached the confirmed state; any failure
                // is logged and teardown goes on.
                if (callInfo.isAnswered()) {
                    try {
                        Log.d(THIS_FILE, "Send RTP Statistic");
                        RTPStatistic rtpStatistic = new RTPStatistic(call.pjsua_get_rtp_statistic());
                        RestClientManager.getInstance().sendRTPStatistic(rtpStatistic, callInfo.isIncoming() ? "MT" : "MO",
                                call.getInfo().getCallIdString(), callInfo.getRemoteContact());
                    }catch (Exception e){
                        Log.e(THIS_FILE, e.getMessage());
                    }
                }

                Log.d(THIS_FILE, "Call is now ended");
                // The SIP stack is stopped after every finished call, and the stored incoming
                // caller is set back to an empty string.
                pjService.service.stopSip();
                PreferencesManager.setString(R.string.call_incoming_from, "");
            } else if (ongoingCallLock != null && !ongoingCallLock.isHeld()) {
                ongoingCallLock.acquire();
            }
            // Posted on every handled event, disconnect included, so listeners always get the
            // final session state.
            msgHandler.sendMessage(msgHandler.obtainMessage(CALL_STATE, callInfo));

            Log.d(THIS_FILE, "Call state >>");
        } catch (SipService.SameThreadException e) {
            // Do nothing
            e.printStackTrace();
        } finally {
            unlockCpu();
        }
    }

    /**
     * elapsedRealtime of the last screen launch; it starts at zero.
     */
    private long lastLaunchCallHandler = 0;

    /**
     * Builds a session for a call placed from outside the stack, with call id 0, state 0 and
     * outgoing direction; it is shown on screen but never put into the call map.
     */
    public synchronized void externalLaunchCallHandler(String number) {
        boolean onnet = ContactUtils.getInstance().isOnnetNumber(number);
        if (!onnet) {
            // The whistle plays only for numbers ContactUtils does not report as on-net.
            pjService.service.setupTone.playWhistle();
        }
        SipCallSession externalCallInfo = new SipCallSession();
        externalCallInfo.setAccId(pjService.account.getId());
        externalCallInfo.setCallId(0);
        externalCallInfo.setRemoteContact(number);
        externalCallInfo.setConnectStart(System.currentTimeMillis());
        externalCallInfo.setCallState(0);
        externalCallInfo.setIncoming(false);
        launchCallHandler(externalCallInfo);
    }

    private synchronized void launchCallHandler(SipCallSession callInfo) {
        long now = SystemClock.elapsedRealtime();
        // Throttles launches: with the last launch at 10000 ms and now at 11500, 12000 < 11500
        // fails and the launch is skipped; at 12500 it goes ahead.
        if (lastLaunchCallHandler + LAUNCH_TRIGGER_DELAY < now) {
            // Launch UI
            Intent intent = new Intent("com.melvolin.esiatalk.phone.action.INCALL");
            intent.putExtra("call_info", callInfo);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses
            // the screen if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pjService.service.startActivity(intent);
            lastLaunchCallHandler = now;
        } else {
            Log.d(THIS_FILE, "Ignore extra launch handler");
        }
    }

    /**
     * Update the stored call session from the stack state of the call
     *
     * @param call the call to read the infos from
     * @throws SipService.SameThreadException
     */
    private SipCallSession updateCallInfoFromStack(PjSipCalls call) throws SipService.SameThreadException {
        // The map lookup runs under the map's lock, but the fields are filled outside it and the
        // session is stored again at the end.
        Log.d(THIS_FILE, "Updating call infos from the stack");
        SipCallSession callInfo;
        synchronized (callsList) {
            callInfo = callsList.get(call.getId());
            if (callInfo == null) {
                callInfo = new SipCallSession();
                callInfo.setCallId(call.getId());
            }
        }

        Log.d(THIS_FILE, "Update call " + callInfo.getCallId());
        try {
            SipUri.ParsedSipContactInfos infos;
            CallInfo ci = call.getInfo();

            Log.d(THIS_FILE, "Call State " + ci.getState() + " role " + ci.getRole() + " swigValue " + ci.getState().swigValue());
            String call_state = "";
            int status_code = 0;
            try {
                status_code = ci.getLastStatusCode().swigValue();
            } catch (IllegalArgumentException e) {
                // Unknown status code, keep 0
            }
            Log.d(THIS_FILE, "Last status code is " + status_code);

            callInfo.setLastStatusCode(status_code);
            callInfo.setCallState(ci.getState().swigValue());
            callInfo.setAccId(pjService.account.getId());

            TimeVal duration = ci.getConnectDuration();
            // Start time is on the elapsedRealtime clock: at 100000 ms with 12 s 250 ms connected,
            // 100000 − 12000 − 250 = 87750.
            callInfo.setConnectStart(SystemClock.elapsedRealtime() - duration.getSec() * 1000 - duration.getMsec());

            callInfo.setCallRole(ci.getRole().swigValue());

            callInfo.setHideAcceptButton(false);
            // The UAC role means this side sent the INVITE, so there is nothing to accept.
            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                // We are dialing
                callInfo.setHideAcceptButton(true);
            }

            // Connecting state
            if (callInfo.getCallState() == 4) {
                pjService.mediaManager.stopRing();
            }
            // Confirmed state
            if (callInfo.getCallState() == SipCallSession.STATE_CONFIRMED) {
                callInfo.setAnswered(true);
            }

            // Before confirmation the incoming side shows "Incoming call..", while the calling
            // side gets the end-call label and the stack's state text.
            if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                    call_state = "Incoming call..";
                } else {
                    callInfo.setTextHangupButton(pjService.service.getString(R.string.end_call));
                    call_state = ci.getStateText();
                }

            } else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                callInfo.setHideAcceptButton(true);
                call_state = ci.getStateText();
                // callStart is set on the wall clock only once, on the first confirmed update,
                // because of the zero check.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED &&
                        callInfo.callStart== 0) {
                    callInfo.setTextHangupButton(pjService.service.getString(R.string.hangup));
                    callInfo.callStart = System.currentTimeMillis();
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    notification.cancelCalls();
                    callInfo.callStart = 0;
                    callInfo.setTextHangupButton(pjService.service.getString(R.string.ok));
                    registeredListener = null;
                    call_state = "Call disconnected: " + ci.getLastReason();
                }
            }

            // Only the user part of the remote URI is kept; it also becomes the stored last call
            // number.
            infos = SipUri.parseSipContact(ci.getRemoteUri());
            callInfo.setLastStatusComment(call_state);
            callInfo.setRemoteContact(infos.userName);
            PreferencesManager.setString(R.string.last_call_key, infos.userName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (callsList) {
            callsList.put(call.getId(), callInfo);
        }

        return callInfo;
    }

    @Override
    public void notifyRTPStatistic(rtpStatisticParam statisticParam) {
        // Statistics are broadcast right away on the calling thread, not through the worker.
        RTPStatistic rtp = new RTPStatistic(statisticParam);
        onBroadcastRTPStatistic(rtp);
    }

    /**
     * Broadcast rtp statistic to listeners
     *
     * @param rtpStatistic rtp statistic to broadcast
     */
    private void onBroadcastRTPStatistic(RTPStatistic rtpStatistic) {
        Intent it = new Intent("com.melvolin.esiatalk.pjsip.RTP_STATISTIC_CHANGED");
        it.putExtra("rtp_info", rtpStatistic);
        // Only receivers that hold USE_SIP get this broadcast.
        pjService.service.sendBroadcast(it, android.Manifest.permission.USE_SIP);
    }

    /**
     * Broadcast call state to listeners
     *
     * @param callInfo Call related infos
     */
    private void onBroadcastCallState(SipCallSession callInfo) {
        // Sent from the worker thread; the extra carries the whole session.
        Intent it = new Intent("com.melvolin.esiatalk.pjsip.CALL_CHANGED");
        it.putExtra("call_info", callInfo);
        pjService.service.sendBroadcast(it, android.Manifest.permission.USE_SIP);
    }

    private void onBroadcastRegisterState(SipProfileState accountInfo) {
        // Carries the profile state built from the account, for failed registrations and
        // account-state callbacks.
        Intent it = new Intent("com.melvolin.esiatalk.pjsip.ACCOUNT_CHANGED");
        it.putExtra("profile_state", accountInfo);
        pjService.service.sendBroadcast(it, android.Manifest.permission.USE_SIP);
    }

    /**
     * Notify Android system for call state
     *
     * @param state  the state of the call
     * @param number the number of the caller to notify of
     */
    private void broadCastAndroidCallState(String state, String number) {
        // Follows the platform phone-state broadcast format, adds the app name as a boolean extra
        // and reaches only receivers holding READ_PHONE_STATE.
        Intent intent = new Intent(ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        // For now always use that app name
        intent.putExtra(pjService.service.getString(R.string.app_name), true);
        pjService.service.sendBroadcast(intent, android.Manifest.permission.READ_PHONE_STATE);
    }

    public void initService(PjSipService srv) {
        // Can be called again: the thread, handler and locks are only created when they are still
        // null.
        pjService = srv;

        notification = pjService.service.notification;

        if (handlerThread == null) {
            // Thread must be started before to create the handler
            handlerThread = new HandlerThread("UAStateAsyncWorker");
            // The thread must be started first, because getLooper waits until the thread has a
            // looper.
            handlerThread.start();
        }

        // Create async handler
        if (msgHandler == null) {
            msgHandler = new WorkerHandler(handlerThread.getLooper(), this);
        }

        if (eventLock == null) {
            // Create lock

            PowerManager pm = (PowerManager) pjService.service.getSystemService(Context.POWER_SERVICE);
            eventLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.melvolin.atmepoc.inEventLock");
            // Counted, so every acquire in lockCpu needs its own release in unlockCpu.
            eventLock.setReferenceCounted(true);
        }

        if (ongoingCallLock == null) {
            // Create lock
            PowerManager pm = (PowerManager) pjService.service.getSystemService(Context.POWER_SERVICE);
            ongoingCallLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.melvolin.atmepoc.ongoingCallLock");
            // Not counted, so the guarded acquires and the single release on disconnect are enough
            // to balance it.
            ongoingCallLock.setReferenceCounted(false);
        }
    }

    public void stopService() {
        // Stop handler
        // Make sure there is no remaining lock being held
        Threading.stopHandlerThread(handlerThread, true);
        handlerThread = null;
        msgHandler = null;
        callsList = null;

        // Release all locks
        if (eventLock != null) {
            // Releases each outstanding reference until the counted lock is no longer held.
            while (eventLock.isHeld()) {
                eventLock.release();
            }
        }
    }

    public boolean handleHeadsetButton() {
        // Always reports the headset button as handled without doing anything.
        return true;
    }

    public SipCallSession getRingingCall() {
        // Looks up the map under keys 0 through size minus one and returns the first session that
        // is active, not yet confirmed and incoming, or null.
        synchronized (callsList) {
            for (int idx = 0; idx < callsList.size(); idx++) {
                SipCallSession callInfo = callsList.get(idx);
                if (callInfo != null) {
                    if (callInfo.isActive() && callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
                        return callInfo;
                    }
                }
            }
        }
        return null;
    }
}
