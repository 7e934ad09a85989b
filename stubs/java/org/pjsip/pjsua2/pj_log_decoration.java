// Stand-in for pjsua2's pj_log_decoration (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_NEWLINE(2),
    PJ_LOG_HAS_CR(4);

    private final int value;

    pj_log_decoration(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
