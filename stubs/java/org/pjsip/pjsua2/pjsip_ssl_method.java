// Stand-in for pjsua2's pjsip_ssl_method (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public enum pjsip_ssl_method {
    PJSIP_TLSV1_METHOD(31);

    private final int value;

    pjsip_ssl_method(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
