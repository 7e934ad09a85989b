// Stand-in for pjsua2's CallInfo (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final int lastStatusCode;
    private final String lastReason;
    private final String remoteUri;
    private final String callIdString;
    private final TimeVal connectDuration;

    CallInfo(pjsip_inv_state state, pjsip_role_e role, int lastStatusCode, String lastReason, String remoteUri,
             String callIdString, TimeVal connectDuration) {
        this.state = state;
        this.role = role;
        this.lastStatusCode = lastStatusCode;
        this.lastReason = lastReason;
        this.remoteUri = remoteUri;
        this.callIdString = callIdString;
        this.connectDuration = connectDuration;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        // The enum prefix is stripped, so a disconnected call reads DISCONNECTED here, while the
        // native stack names that state DISCONNCTD.
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_role_e getRole() {
        return role;
    }

    /**
     * Throws IllegalArgumentException for a code that has no constant, as the binding does.
     */
    public pjsip_status_code getLastStatusCode() {
        return pjsip_status_code.swigToEnum(lastStatusCode);
    }

    public String getLastReason() {
        return lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }
}
