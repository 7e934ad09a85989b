// Stand-in for pjsua2's TimeVal (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class TimeVal {
    private final int sec;
    private final int msec;

    TimeVal(long millis) {
        sec = (int) (millis / 1000);
        msec = (int) (millis % 1000);
    }

    public int getSec() {
        return sec;
    }

    public int getMsec() {
        return msec;
    }
}
