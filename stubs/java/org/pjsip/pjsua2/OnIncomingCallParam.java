// Stand-in for pjsua2's OnIncomingCallParam (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
