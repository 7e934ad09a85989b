// Stand-in for pjsua2's TransportConfig (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class TransportConfig {
    private TlsConfig tlsConfig = new TlsConfig();

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }
}
