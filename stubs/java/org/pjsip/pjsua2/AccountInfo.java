// Stand-in for pjsua2's AccountInfo (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class AccountInfo {
    private final int id;
    private final String uri;
    private final boolean regIsActive;
    private final int regExpiresSec;
    private final pjsip_status_code regStatus;
    private final String regStatusText;

    /**
     * Package-private and without setters here, unlike the SWIG-built pjsua2 class, whose
     * constructor and field setters are public.
     */
    AccountInfo(int id, String uri, boolean regIsActive, int regExpiresSec, pjsip_status_code regStatus,
                String regStatusText) {
        this.id = id;
        this.uri = uri;
        this.regIsActive = regIsActive;
        this.regExpiresSec = regExpiresSec;
        this.regStatus = regStatus;
        this.regStatusText = regStatusText;
    }

    public int getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }

    public int getRegExpiresSec() {
        return regExpiresSec;
    }

    public pjsip_status_code getRegStatus() {
        return regStatus;
    }

    public String getRegStatusText() {
        return regStatusText;
    }
}
