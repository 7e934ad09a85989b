// Stand-in for pjsua2's Account (pjsua2: the Java binding of the native PJSIP SIP stack).
// Registration has no server: it is answered on the stack thread through onRegState, 200 OK, or
// 401 Unauthorized when the account has no password to answer the digest challenge with.
package org.pjsip.pjsua2;

public class Account {
    private static final long REGISTER_DELAY_MS = 300;

    private int id = -1;
    private AccountConfig config;
    private boolean deleted;
    private boolean registered;
    private int expires;
    private pjsip_status_code regStatus;
    private String regStatusText = "";

    public Account() {
    }

    public void create(AccountConfig config, boolean makeDefault) {
        synchronized (this) {
            if (id >= 0) {
                throw new IllegalStateException("Account already created");
            }
            this.config = config;
            id = Endpoint.addAccount(this);
        }
        Endpoint.log("Account " + id + " created: " + config.getIdUri());
        if (!config.getRegConfig().getRegistrarUri().isEmpty()) {
            register(true);
        }
    }

    public void modify(AccountConfig config) {
        synchronized (this) {
            this.config = config;
        }
        register(true);
    }

    public void setRegistration(boolean renew) {
        register(renew);
    }

    public int getId() {
        return id;
    }

    public synchronized AccountInfo getInfo() {
        return new AccountInfo(id, config != null ? config.getIdUri() : "", registered, expires, regStatus,
                regStatusText);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    /**
     * Here the account is only marked deleted and dropped, with no unregistration and no
     * onRegState call; in pjsua2, deleting an account unregisters it from the registrar if it is
     * registered.
     */
    public void delete() {
        synchronized (this) {
            deleted = true;
            registered = false;
        }
        Endpoint.removeAccount(this);
    }

    /**
     * The library is going down: a registered account unregisters (200, expiration 0) and is told so.
     */
    void unregister() {
        synchronized (this) {
            if (!registered || deleted) {
                return;
            }
            registered = false;
            expires = 0;
            regStatus = pjsip_status_code.PJSIP_SC_OK;
            regStatusText = "OK";
        }
        Endpoint.log("Account " + id + " unregistration: 200 OK");
        onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", 0));
    }

    synchronized boolean isRegistered() {
        return registered && !deleted;
    }

    /**
     * The domain of the account's id URI, e.g. "host:5061" from "sip:user@host:5061;transport=tls".
     */
    synchronized String host() {
        String uri = config != null ? config.getIdUri() : "";
        String host = uri.substring(uri.indexOf('@') + 1);
        int end = host.indexOf(';');
        return (end >= 0 ? host.substring(0, end) : host).replace(">", "");
    }

    private boolean hasPassword() {
        for (AuthCredInfo cred : config.getSipConfig().getAuthCreds()) {
            if (cred.getData() != null && !cred.getData().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void register(final boolean renew) {
        if (id < 0) {
            throw new IllegalStateException("Account not created");
        }
        Endpoint.post(new Runnable() {
            @Override
            public void run() {
                int expiration;
                pjsip_status_code code;
                synchronized (Account.this) {
                    if (deleted) {
                        return;
                    }
                    // The registrar's digest challenge can only be met with a password
                    boolean authorized = !renew || hasPassword();
                    registered = renew && authorized;
                    expires = registered ? (int) config.getRegConfig().getTimeoutSec() : 0;
                    expiration = expires;
                    code = authorized ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
                    regStatus = code;
                    regStatusText = authorized ? "OK" : "Unauthorized";
                }
                Endpoint.log("Account " + id + (renew ? " registration" : " unregistration") + ": " + code.swigValue() + " " + regStatusText);
                onRegState(new OnRegStateParam(code, regStatusText, expiration));
            }
        }, REGISTER_DELAY_MS);
    }
}
