// Stand-in for pjsua2's LogWriter (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
