// Stand-in for pjsua2's pjsip_status_code (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    /**
     * This stub has only eight codes, so 404, a constant in the binding, throws in swigToEnum.
     */
    PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + value);
    }
}
