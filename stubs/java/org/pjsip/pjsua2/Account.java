// Stand-in for pjsua2's Account (pjsua2: the Java binding of the native PJSIP SIP stack).
// Registration has no server: it is answered 200 OK on the stack thread through onRegState.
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

    public void delete() {
        synchronized (this) {
            deleted = true;
            registered = false;
        }
        Endpoint.removeAccount(this);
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

    private void register(final boolean renew) {
        if (id < 0) {
            throw new IllegalStateException("Account not created");
        }
        Endpoint.post(new Runnable() {
            @Override
            public void run() {
                int expiration;
                synchronized (Account.this) {
                    if (deleted) {
                        return;
                    }
                    registered = renew;
                    expires = renew ? (int) config.getRegConfig().getTimeoutSec() : 0;
                    expiration = expires;
                    regStatus = pjsip_status_code.PJSIP_SC_OK;
                    regStatusText = "OK";
                }
                Endpoint.log("Account " + id + (renew ? " registered" : " unregistered") + ": 200 OK");
                onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", expiration));
            }
        }, REGISTER_DELAY_MS);
    }
}
