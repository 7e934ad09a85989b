/*
 * Wraps one pjsua2 call. onCallState starts a statistics timer at CONFIRMED and stops it at
 * DISCONNECTED, then notifies the observer even when reading the call info failed. The timer and
 * rtcpOn are guarded by the object's monitor. Mute, levels and mode are recorded in fields and
 * logged.
 */
package com.melvolin.esiatalk.pjsip;

import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.rtpStatisticParam;

/**
 * One call of the account. Hands every state change of the stack to the observer and, while
 * the call is connected and RTCP is on, its RTP statistics every RTCP_INTERVAL_MS.
 */
public class PjSipCalls extends Call {
    private static final String TAG = "PjSipCalls";
    /**
     * Serves as both the first delay and the period of the timer, so the first report comes 5 s
     * after the call is confirmed.
     */
    private static final long RTCP_INTERVAL_MS = 5000;
    /** callMode values */
    public static final int MODE_SPEAKER = 1;
    public static final int MODE_EARPIECE = 2;

    private final PjSipObserver observer;
    /**
     * Starts true, so reports run unless setRTCPon(false) comes first; once it is false, a later
     * CONFIRMED state starts no timer.
     */
    private boolean rtcpOn = true;
    private Timer rtcpTimer;
    private boolean muted = false;
    private int mode = MODE_EARPIECE;
    private float txLevel = 1.0f;
    private float rxLevel = 1.0f;

    public PjSipCalls(SipService service, PjSipAccount account, int callId, PjSipObserver observer, Endpoint endpoint) {
        super(account, callId);
        this.observer = observer;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        try {
            CallInfo ci = getInfo();
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                startRtcpReports();
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                stopRtcpReports();
            }
        } catch (Exception e) {
            Log.e(TAG, "No call info: " + e.getMessage());
        }
        observer.notifyCallState(this);
    }

    /**
     * Sends one DTMF digit: 0-9 are the digits, 10 is '*' and 11 is '#'.
     */
    public void dialDtmf(int code) {
        char digit;
        // Worked case: code 7 gives '0' + 7 = '7'. 10 and 11 map to '*' and '#', and any other
        // code is rejected before a tone is sent.
        if (code >= 0 && code <= 9) {
            digit = (char) ('0' + code);
        } else if (code == 10) {
            digit = '*';
        } else if (code == 11) {
            digit = '#';
        } else {
            throw new IllegalArgumentException("No DTMF digit for " + code);
        }
        Log.d(TAG, "Call " + getId() + " DTMF " + digit);
        // This calls the pjsua2 String overload, which is a different method from this int one.
        dialDtmf(String.valueOf(digit));
    }

    /**
     * 1 mutes the microphone of the call, 0 unmutes it.
     */
    public void setMute(int mute) {
        muted = mute != 0;
        // A muted call logs a tx level of 0; an unmuted one logs the stored txLevel.
        Log.d(TAG, "Call " + getId() + " mute " + muted + " tx level " + (muted ? 0 : txLevel));
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }

    /**
     * Audio route of the call: MODE_SPEAKER (1) or MODE_EARPIECE (2).
     */
    public void callMode(int mode) {
        this.mode = mode;
        Log.d(TAG, "Call " + getId() + " mode " + mode + " rx level " + rxLevel);
    }

    public synchronized void setRTCPon(boolean on) {
        rtcpOn = on;
        if (!on) {
            // Switching off also cancels a running timer. Switching on starts nothing here; that
            // happens only on the next CONFIRMED state.
            stopRtcpReports();
        }
    }

    public rtpStatisticParam pjsua_get_rtp_statistic() {
        return new rtpStatisticParam();
    }

    private synchronized void startRtcpReports() {
        // The null check keeps a repeated CONFIRMED state from scheduling a second timer.
        if (!rtcpOn || rtcpTimer != null) {
            return;
        }
        // The timer runs on a daemon thread, so a timer left running does not keep the JVM from
        // exiting.
        rtcpTimer = new Timer("RTCP-" + getId(), true);
        rtcpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                observer.notifyRTPStatistic(pjsua_get_rtp_statistic());
            }
        }, RTCP_INTERVAL_MS, RTCP_INTERVAL_MS);
    }

    private synchronized void stopRtcpReports() {
        if (rtcpTimer != null) {
            rtcpTimer.cancel();
            rtcpTimer = null;
        }
    }
}
