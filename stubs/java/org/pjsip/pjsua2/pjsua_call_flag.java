// Stand-in for pjsua2's pjsua_call_flag (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1),
    PJSUA_CALL_UPDATE_CONTACT(4);

    private final int value;

    pjsua_call_flag(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
