// Stand-in for pjsua2's Call (pjsua2: the Java binding of the native PJSIP SIP stack).
// No SIP or media: an outgoing call rings (180) and is answered (200) by the far end after short
// delays; an incoming call (see Endpoint.ringAccount) follows the answer/hangup made here. Every
// state change reaches onCallState on the stack thread.
package org.pjsip.pjsua2;

import java.util.UUID;

public class Call {
    private static final long TRYING_DELAY_MS = 100;
    private static final long RINGING_DELAY_MS = 1000;
    private static final long ANSWER_DELAY_MS = 2500;
    private static final long ACK_DELAY_MS = 100;

    private int id;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    private int lastStatusCode;
    private String lastReason = "";
    private String remoteUri = "";
    private final String callIdString = UUID.randomUUID().toString();
    private long connectStart;
    private long connectDuration;
    private boolean onHold;

    public Call(Account account, int callId) {
        id = callId;
        if (callId >= 0) {
            String remote = Endpoint.takeIncoming(callId, this);
            if (remote != null) {
                state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
                role = pjsip_role_e.PJSIP_ROLE_UAS;
                remoteUri = remote;
            }
        }
    }

    public int getId() {
        return id;
    }

    public synchronized CallInfo getInfo() {
        long duration = connectStart > 0 ? System.currentTimeMillis() - connectStart : connectDuration;
        return new CallInfo(state, role, lastStatusCode, lastReason, remoteUri, callIdString, new TimeVal(duration));
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        synchronized (this) {
            if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                throw new IllegalStateException("Call already in progress");
            }
            id = Endpoint.addCall(this);
            remoteUri = dstUri;
        }
        Endpoint.log("Making call " + id + " to " + dstUri);
        step(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING, "Trying", TRYING_DELAY_MS);
        step(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING, "Ringing", RINGING_DELAY_MS);
        step(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK, "OK", ANSWER_DELAY_MS);
        step(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, "OK", ANSWER_DELAY_MS + ACK_DELAY_MS);
    }

    /**
     * Answers an incoming call: 1xx keeps it ringing, 2xx connects it, a final error ends it.
     */
    public void answer(CallOpParam prm) {
        pjsip_status_code code = prm.getStatusCode() != null ? prm.getStatusCode() : pjsip_status_code.PJSIP_SC_OK;
        synchronized (this) {
            if (role != pjsip_role_e.PJSIP_ROLE_UAS || state.swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                throw new IllegalStateException("Call " + id + " can not be answered in state " + state);
            }
        }
        if (code.swigValue() < 200) {
            step(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, reason(code), 0);
        } else if (code.swigValue() < 300) {
            step(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code, reason(code), 0);
            step(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, reason(code), ACK_DELAY_MS);
        } else {
            hangup(prm);
        }
    }

    /**
     * Ends the call. A confirmed call keeps its 200; before that the given code (or 603 for an
     * incoming, 487 for an outgoing call) becomes the last status.
     */
    public void hangup(CallOpParam prm) {
        pjsip_status_code code;
        String reason;
        synchronized (this) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return;
            }
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                code = pjsip_status_code.PJSIP_SC_OK;
                reason = "Normal call clearing";
            } else {
                code = prm.getStatusCode() != null ? prm.getStatusCode()
                        : role == pjsip_role_e.PJSIP_ROLE_UAS ? pjsip_status_code.PJSIP_SC_DECLINE
                        : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
                reason = reason(code);
            }
            apply(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, reason);
        }
        Endpoint.log("Call " + id + " hung up: " + code.swigValue() + " " + reason);
        Endpoint.post(new Runnable() {
            @Override
            public void run() {
                onCallState(new OnCallStateParam());
                Endpoint.removeCall(Call.this);
            }
        }, 0);
    }

    /**
     * The far end ends the call: 487 before it was answered, 200 once confirmed.
     */
    void remoteHangup() {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
        hangup(prm);
    }

    /**
     * Only sets a local flag here, and only once the call is confirmed; pjsua2 sends the far end a
     * re-INVITE that puts the call on hold.
     */
    public synchronized void setHold(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            onHold = true;
        }
    }

    /**
     * Only clears the local hold flag here, and only once the call is confirmed; pjsua2 sends the
     * far end a re-INVITE.
     */
    public synchronized void reinvite(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            onHold = false;
        }
    }

    /**
     * Only logs the digits in this stub; pjsua2 sends them to the far end as DTMF on the call.
     */
    public void dialDtmf(String digits) {
        Endpoint.log("Call " + id + " DTMF " + digits);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void delete() {
        Endpoint.removeCall(this);
    }

    /**
     * Ends the call without a callback (the library is going down).
     */
    synchronized void ended() {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            apply(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_OK, "Library shut down");
        }
    }

    /**
     * Moves the call to the state after the delay unless it has ended by then, then calls back.
     */
    private void step(final pjsip_inv_state next, final pjsip_status_code code, final String reason, long delayMs) {
        Endpoint.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Call.this) {
                    if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                        return;
                    }
                    apply(next, code, reason);
                }
                Endpoint.log("Call " + id + " state " + next + " " + code.swigValue() + " " + reason);
                onCallState(new OnCallStateParam());
            }
        }, delayMs);
    }

    private void apply(pjsip_inv_state next, pjsip_status_code code, String reason) {
        if (next == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && connectStart == 0) {
            connectStart = System.currentTimeMillis();
        } else if (next == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && connectStart > 0) {
            connectDuration = System.currentTimeMillis() - connectStart;
            connectStart = 0;
        }
        state = next;
        lastStatusCode = code.swigValue();
        lastReason = reason;
    }

    private static String reason(pjsip_status_code code) {
        switch (code) {
            case PJSIP_SC_TRYING:
                return "Trying";
            case PJSIP_SC_RINGING:
                return "Ringing";
            case PJSIP_SC_PROGRESS:
                return "Session Progress";
            case PJSIP_SC_OK:
                return "OK";
            case PJSIP_SC_BUSY_HERE:
                return "Busy Here";
            case PJSIP_SC_REQUEST_TERMINATED:
                return "Request Terminated";
            default:
                return "Decline";
        }
    }
}
