/*
 * Drives one call screen from three inputs: the call_info extra of the starting intent, the SIP
 * service bound in onCreate, and the call, media and account broadcasts. Every change goes through
 * onCallChanged or onProfileState into callInfo and then into updateUI, which repaints the buttons
 * and state text. While the call is confirmed, updateUI also reposts a one-second timer. An ended
 * call is logged once by logCall, and closeRunnable closes the screen two seconds later.
 * onNewIntent reuses the screen for another call by resetting that per-call state.
 */
package com.melvolin.esiatalk.ui.call;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Date;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.SipCallSession;
import com.melvolin.esiatalk.pjsip.SipProfileState;
import com.melvolin.esiatalk.service.Notification;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.ui.helper.SingleActivity;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.DialingFeedback;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.StringUtils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.utils.keyguard.KeyguardWrapper;
import com.melvolin.esiatalk.widgets.CallPad;

/**
 * In-call screen, started by the SIP service for an outgoing or incoming call (extra call_info).
 * It shows the number and the state of the call, answers, declines or hangs up, and hosts the
 * CallPad for mute, hold, speaker and DTMF. When the call ends it writes the call-log row and
 * closes.
 */
public class InCallActivity extends SingleActivity implements View.OnClickListener {
    private static final String TAG = InCallActivity.class.getSimpleName();
    /**
     * Time between the end of the call and finish(), during which the final state stays on screen.
     */
    private static final long CLOSE_DELAY_MS = 2000;
    private static final long TIMER_STEP_MS = 1000;

    private ISipService service;
    private boolean isBound;
    private SipCallSession callInfo;
    /**
     * Wall-clock milliseconds when the call was confirmed, taken from the session's callStart; it
     * stays 0 until then.
     */
    private long connectedAt = 0;
    /**
     * Set by hangup or decline; onCallChanged uses it to repeat the hangup.
     */
    private boolean hangupRequested = false;
    /**
     * Keeps logCall to one row even when several updates report the call ended.
     */
    private boolean callLogged = false;

    private TextView number;
    private TextView state;
    private CallPad callPad;
    private View incomingButtons;
    private Button hangup;
    private ToggleButton mute;
    private ToggleButton hold;
    private ToggleButton speaker;
    private DialingFeedback dialFeedback;
    private final Handler handler = new Handler();

    /**
     * Reposted by updateUI while the call is confirmed, so the elapsed time ticks once per
     * TIMER_STEP_MS.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateUI();
        }
    };

    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            callPad.setService(service);
            // Syncs the CallPad toggles with the service's media state right after binding.
            updateMediaState();
            // The call may have moved on before this screen listened for its broadcasts
            try {
                for (SipCallSession session : service.getCalls()) {
                    if (session.isActive()) {
                        onCallChanged(session);
                    }
                }
                // A registration result that came before binding is applied as well.
                onProfileState(service.getSipProfileState());
            } catch (RemoteException e) {
                Log.e(TAG, "No calls: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            callPad.setService(null);
        }
    };

    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constans.ACTION_SIP_CALL_CHANGED.equals(action)) {
                SipCallSession info = intent.getParcelableExtra(Constans.EXTRA_CALL_INFO);
                if (info != null) {
                    onCallChanged(info);
                }
            } else if (Constans.ACTION_SIP_MEDIA_CHANGED.equals(action)) {
                updateMediaState();
            } else if (Constans.ACTION_SIP_ACCOUNT_CHANGED.equals(action)) {
                onProfileState(intent.getParcelableExtra(Constans.EXTRA_PROFILE_STATE));
            }
        }
    };

    /**
     * Example: status 403 with text "Forbidden", while callInfo is still at state 0, shows the
     * ended text followed by ": Forbidden" and closes after CLOSE_DELAY_MS. Codes below 300, or a
     * call already past state 0, are left alone.
     */
    private void onProfileState(SipProfileState profileState) {
        // A failed registration before the call was placed ends the outgoing call
        if (profileState != null && profileState.getStatusCode() >= 300
                && callInfo != null && callInfo.getCallState() == 0) {
            state.setText(getString(R.string.incall_ended) + ": " + profileState.getStatusText());
            handler.postDelayed(closeRunnable, CLOSE_DELAY_MS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardWrapper.getKeyguardManager().initActivity(this);
        // Keeps the screen on for the whole call and turns it on when the window appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_in_call);

        number = (TextView) findViewById(R.id.incall_number);
        state = (TextView) findViewById(R.id.incall_state);
        callPad = (CallPad) findViewById(R.id.incall_callpad);
        incomingButtons = findViewById(R.id.incall_incoming);
        hangup = (Button) findViewById(R.id.incall_hangup);
        mute = (ToggleButton) callPad.findViewById(R.id.mute);
        hold = (ToggleButton) callPad.findViewById(R.id.hold);
        speaker = (ToggleButton) callPad.findViewById(R.id.speaker);

        // The keypad only sends tones here: no call, video or delete action
        callPad.findViewById(R.id.dialButton).setVisibility(View.GONE);
        callPad.findViewById(R.id.dialVideoButton).setVisibility(View.GONE);
        callPad.findViewById(R.id.deleteButton).setVisibility(View.GONE);

        // Click listeners, not checked-change ones, so that setMediaState does not call back
        mute.setOnClickListener(this);
        hold.setOnClickListener(this);
        speaker.setOnClickListener(this);
        hangup.setOnClickListener(this);
        findViewById(R.id.incall_answer).setOnClickListener(this);
        findViewById(R.id.incall_decline).setOnClickListener(this);

        dialFeedback = new DialingFeedback(this, true);
        callPad.setDialFeedback(dialFeedback);

        // May be null. In that case updateUI draws nothing until a broadcast or the binding
        // supplies a session.
        callInfo = getIntent().getParcelableExtra(Constans.EXTRA_CALL_INFO);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constans.ACTION_SIP_CALL_CHANGED);
        filter.addAction(Constans.ACTION_SIP_MEDIA_CHANGED);
        filter.addAction(Constans.ACTION_SIP_ACCOUNT_CHANGED);
        // Unregistered in onDestroy. Changes that came before this point are caught up in
        // onServiceConnected.
        registerReceiver(callReceiver, filter);

        // isBound records whether the bind succeeded, so onDestroy unbinds only a real binding.
        isBound = bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);

        updateUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SipCallSession info = intent.getParcelableExtra(Constans.EXTRA_CALL_INFO);
        if (info != null) {
            // A new call cancels a pending close left over from the previous call and clears the
            // per-call flags. This way the screen is not finished under the new call, and the new
            // call gets its own log row.
            handler.removeCallbacks(closeRunnable);
            callInfo = info;
            connectedAt = 0;
            hangupRequested = false;
            callLogged = false;
            updateUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialFeedback.resume();
    }

    @Override
    protected void onPause() {
        dialFeedback.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timer and close callbacks so neither runs after the activity is gone.
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(closeRunnable);
        unregisterReceiver(callReceiver);
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // After the call has ended, the hangup button closes the screen at once without waiting
        // for the delay.
        if (view.getId() == R.id.incall_hangup && callInfo != null && callInfo.isAfterEnded()) {
            finish();
            return;
        }
        // Before binding, or after the service disconnects, every other click is ignored.
        if (service == null) {
            return;
        }
        try {
            switch (view.getId()) {
                case R.id.incall_answer:
                    service.acceptCall();
                    break;
                case R.id.incall_decline:
                case R.id.incall_hangup:
                    // Asked again once the call exists, if it is still being placed
                    hangupRequested = true;
                    service.hangupCall();
                    break;
                case R.id.mute:
                    // The toggle already shows its new state when the click arrives: checked sends
                    // 1, unchecked sends 0.
                    service.muteCall(mute.isChecked() ? 1 : 0);
                    break;
                case R.id.hold:
                    if (hold.isChecked()) {
                        service.holdCall();
                    } else {
                        service.unHoldCall();
                    }
                    break;
                case R.id.speaker:
                    service.setSpeakerphoneOn(speaker.isChecked());
                    break;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Service call failed: " + e.getMessage());
        }
    }

    private void onCallChanged(SipCallSession info) {
        callInfo = info;
        // connectedAt is set only from a confirmed session with a positive callStart. Later
        // updates in other states keep the value.
        if (info.getCallState() == SipCallSession.STATE_CONFIRMED && info.callStart > 0) {
            connectedAt = info.callStart;
        }
        if (info.isAfterEnded()) {
            logCall();
            handler.postDelayed(closeRunnable, CLOSE_DELAY_MS);
        } else if (hangupRequested && info.getCallState() > 0 && service != null) {
            try {
                service.hangupCall();
            } catch (RemoteException e) {
                Log.e(TAG, "Service call failed: " + e.getMessage());
            }
        }
        updateUI();
    }

    private void updateMediaState() {
        if (service != null) {
            try {
                callPad.setMediaState(service.getCurrentMediaState());
            } catch (RemoteException e) {
                Log.e(TAG, "No media state: " + e.getMessage());
            }
        }
    }

    private void updateUI() {
        // Clears any queued tick first, so only one timer is pending however often updateUI runs.
        handler.removeCallbacks(timerRunnable);
        if (callInfo == null) {
            return;
        }
        number.setText(callInfo.getRemoteContact());

        int callState = callInfo.getCallState();
        boolean ended = callInfo.isAfterEnded();
        boolean confirmed = callState == SipCallSession.STATE_CONFIRMED;
        // The answer and decline buttons show only for an incoming call that is not yet confirmed,
        // unless the session hides the accept button. Otherwise the hangup button is shown.
        boolean ringing = callInfo.isIncoming() && !callInfo.isHideAcceptButton() && callInfo.isBeforeConfirmed();

        incomingButtons.setVisibility(ringing ? View.VISIBLE : View.GONE);
        hangup.setVisibility(ringing ? View.GONE : View.VISIBLE);
        // The session may supply its own hangup label. When it is null, the default string is
        // used.
        hangup.setText(callInfo.getTextHangupButton() != null ? callInfo.getTextHangupButton() : getString(R.string.hangup));

        // Mute, hold and the CallPad media buttons work only on a confirmed call; speaker stays
        // usable until the call ends.
        callPad.setEnabledMediaButtons(confirmed);
        mute.setEnabled(confirmed);
        hold.setEnabled(confirmed);
        speaker.setEnabled(!ended);

        if (ended) {
            state.setText(getString(R.string.incall_ended));
        } else if (confirmed) {
            // Example: a connectedAt 65,000 ms before now gives 65 s, shown as "01:05". A
            // callStart ahead of the local clock is clamped to 0.
            long seconds = (System.currentTimeMillis() - connectedAt) / 1000;
            state.setText(getString(R.string.incall_connected, DateUtils.formatElapsedTime(Math.max(0, seconds))));
            handler.postDelayed(timerRunnable, TIMER_STEP_MS);
        } else if (callState == 4) {
            state.setText(R.string.incall_connecting);
        } else if (callInfo.isIncoming()) {
            state.setText(R.string.incall_incoming);
        } else if (callState == 3) {
            state.setText(R.string.incall_ringing);
        } else {
            state.setText(R.string.incall_calling);
        }
    }

    /**
     * Writes the ended call to the call log: outgoing, incoming (answered or declined here), or
     * missed when the caller gave up before it was answered.
     */
    private void logCall() {
        // A call without a remote contact is never logged.
        if (callLogged || callInfo.getRemoteContact() == null) {
            return;
        }
        callLogged = true;
        String remote = callInfo.getRemoteContact();
        String callType;
        if (!callInfo.isIncoming()) {
            callType = "outgoing";
        } else if (!callInfo.isAnswered() && callInfo.isMissedCall()) {
            callType = "missed";
        } else {
            callType = "incoming";
        }
        long now = System.currentTimeMillis();
        // Without a confirmed start, start equals end, so the row has zero duration.
        long start = connectedAt > 0 ? connectedAt : now;

        CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(this, remote);
        // When the contact lookup gives no number, the raw remote contact is stored as the number.
        if (callerInfo.phoneNumber == null) {
            callerInfo.phoneNumber = remote;
        }
        callerInfo.onnet = ContactUtils.getInstance().isOnnetNumber(remote);
        callerInfo.timestamp = start;
        callerInfo.start_time = start;
        callerInfo.end_time = now;
        callerInfo.call_type = callType;
        // Missed calls are stored unread (0) and raise a notification; all other calls are stored
        // as read.
        callerInfo.read = "missed".equals(callType) ? 0 : 1;
        callerInfo.save();
        if ("missed".equals(callType))
            new Notification(this).showNotificationForMissedCall(callerInfo.phoneNumber, StringUtils.getSmartTimeText(new Date(start), 0));
        // Tells the ACTION_CALL listeners that a new call-log row exists.
        sendBroadcast(new Intent(CallHome.ACTION_CALL));
        Log.d(TAG, "Call logged " + callType + " " + remote);
    }
}
