// Stand-in for pjsua2's AccountNatConfig (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean turnEnabled;
    private boolean iceEnabled;
    private pjsua_stun_use sipStunUse;

    public void setTurnEnabled(boolean turnEnabled) {
        this.turnEnabled = turnEnabled;
    }

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    public void setSipStunUse(pjsua_stun_use sipStunUse) {
        this.sipStunUse = sipStunUse;
    }
}
