// Stand-in for pjsua2's UaConfig (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent = "";
    private long threadCnt = 1;
    private boolean mainThreadOnly;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setThreadCnt(long threadCnt) {
        this.threadCnt = threadCnt;
    }

    public void setMainThreadOnly(boolean mainThreadOnly) {
        this.mainThreadOnly = mainThreadOnly;
    }
}
