// Stand-in for pjsua2's LogEntry (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class LogEntry {
    private final String msg;

    LogEntry(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
