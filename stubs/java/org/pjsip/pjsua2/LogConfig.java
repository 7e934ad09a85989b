// Stand-in for pjsua2's LogConfig (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    private long consoleLevel = 4;
    private long decor = 0x79a0;
    private LogWriter writer;

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    LogWriter getWriter() {
        return writer;
    }
}
