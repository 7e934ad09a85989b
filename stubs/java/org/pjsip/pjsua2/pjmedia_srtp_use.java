// Stand-in for pjsua2's pjmedia_srtp_use (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_DISABLED(0),
    PJMEDIA_SRTP_OPTIONAL(1),
    PJMEDIA_SRTP_MANDATORY(2);

    private final int value;

    pjmedia_srtp_use(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
