// Stand-in for pjsua2's TlsConfig (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

/**
 * Setters here only store their values; the binding's TlsConfig also has a getter for each field,
 * and this stub has none.
 */
public class TlsConfig {
    private String certFile = "";
    private String caListFile = "";
    private String privKeyFile = "";
    private String password = "";
    private boolean verifyClient;
    private boolean verifyServer;
    private boolean requireClientCert;
    private long msecTimeout;
    private pjsip_ssl_method method;

    public void setCertFile(String certFile) {
        this.certFile = certFile;
    }

    public void setCaListFile(String caListFile) {
        this.caListFile = caListFile;
    }

    public void setPrivKeyFile(String privKeyFile) {
        this.privKeyFile = privKeyFile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerifyClient(boolean verifyClient) {
        this.verifyClient = verifyClient;
    }

    public void setVerifyServer(boolean verifyServer) {
        this.verifyServer = verifyServer;
    }

    public void setRequireClientCert(boolean requireClientCert) {
        this.requireClientCert = requireClientCert;
    }

    public void setMsecTimeout(long msecTimeout) {
        this.msecTimeout = msecTimeout;
    }

    public void setMethod(pjsip_ssl_method method) {
        this.method = method;
    }
}
