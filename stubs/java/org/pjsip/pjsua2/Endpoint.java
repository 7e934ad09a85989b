// Stand-in for pjsua2's Endpoint (pjsua2: the Java binding of the native PJSIP SIP stack).
// No SIP or media goes on the wire: accounts register at once (200, or 401 without a password)
// and calls move through their states on one background "stack" thread, the thread the native
// stack would call back from.
// ringAccount() and hangupRemote() are the stand-in's own entries: a run or a test uses them to
// place an incoming call and to have the far end hang up.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Endpoint {
    private static ScheduledThreadPoolExecutor stack;
    private static LogWriter logWriter;
    private static final List<Account> accounts = new ArrayList<>();
    private static final Map<Integer, Call> calls = new HashMap<>();
    private static final Map<Integer, String> incoming = new HashMap<>();
    private static int nextAccountId = 0;

    private final List<TransportInfo> transports = new ArrayList<>();

    public void libCreate(String logDir, int logFlag) {
        log("libCreate log dir " + logDir + " flag " + logFlag);
    }

    public void libInit(EpConfig config) {
        synchronized (Endpoint.class) {
            logWriter = config.getLogConfig().getWriter();
        }
        log("libInit user agent " + config.getUaConfig().getUserAgent());
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) {
        String name = type.name().substring("PJSIP_TRANSPORT_".length());
        transports.add(new TransportInfo(transports.size(), name));
        return transports.size() - 1;
    }

    public TransportInfo transportGetInfo(int id) {
        if (id < 0 || id >= transports.size()) {
            throw new IllegalArgumentException("Invalid transport id " + id);
        }
        return transports.get(id);
    }

    public void libStart() {
        log("libStart");
    }

    /**
     * Unregisters every registered account (its onRegState is called here), drops the accounts
     * and calls without other callbacks and stops the stack thread.
     */
    public void libDestroy() {
        List<Account> registered;
        synchronized (Endpoint.class) {
            registered = new ArrayList<>(accounts);
        }
        for (Account account : registered) {
            account.unregister();
        }
        synchronized (Endpoint.class) {
            if (stack != null) {
                stack.shutdown();
                stack = null;
            }
            for (Call call : calls.values()) {
                call.ended();
            }
            calls.clear();
            incoming.clear();
            accounts.clear();
            nextAccountId = 0;
        }
        log("libDestroy");
        synchronized (Endpoint.class) {
            logWriter = null;
        }
    }

    public void delete() {
    }

    /**
     * Stand-in only: an INVITE from {@code fromNumber} reaches the last registered account, whose
     * onIncomingCall gets the new call id on the stack thread. Returns that id, or -1 when no
     * account is registered.
     */
    public static int ringAccount(String fromNumber) {
        final Account account;
        final int callId;
        synchronized (Endpoint.class) {
            Account found = null;
            for (Account a : accounts) {
                if (a.isRegistered()) {
                    found = a;
                }
            }
            if (found == null) {
                return -1;
            }
            account = found;
            callId = freeCallId();
            incoming.put(callId, "<sip:" + fromNumber + "@" + account.host() + ">");
        }
        log("Incoming INVITE from " + fromNumber + " call id " + callId);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    account.onIncomingCall(new OnIncomingCallParam(callId));
                } finally {
                    synchronized (Endpoint.class) {
                        incoming.remove(callId);
                    }
                }
            }
        }, 0);
        return callId;
    }

    /**
     * Stand-in only: the far end of the call hangs up (CANCEL before the answer, BYE after).
     * Returns false when there is no such call.
     */
    public static boolean hangupRemote(int callId) {
        Call call;
        synchronized (Endpoint.class) {
            call = calls.get(callId);
        }
        if (call == null) {
            return false;
        }
        call.remoteHangup();
        return true;
    }

    static synchronized int addAccount(Account account) {
        accounts.add(account);
        return nextAccountId++;
    }

    static synchronized void removeAccount(Account account) {
        accounts.remove(account);
    }

    static synchronized int addCall(Call call) {
        int id = freeCallId();
        calls.put(id, call);
        return id;
    }

    /**
     * Binds an app-created Call to a ringing incoming call id; returns its remote URI, or null.
     */
    static synchronized String takeIncoming(int callId, Call call) {
        String remote = incoming.remove(callId);
        if (remote != null) {
            calls.put(callId, call);
        }
        return remote;
    }

    static synchronized void removeCall(Call call) {
        if (calls.get(call.getId()) == call) {
            calls.remove(call.getId());
        }
    }

    private static int freeCallId() {
        int id = 0;
        while (calls.containsKey(id) || incoming.containsKey(id)) {
            id++;
        }
        return id;
    }

    /**
     * Runs the task on the stack thread after the delay.
     */
    static synchronized void post(final Runnable task, long delayMs) {
        if (stack == null) {
            stack = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "pjsua2-stack");
                t.setDaemon(true);
                return t;
            });
            stack.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        stack.schedule(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    static void log(String msg) {
        LogWriter writer;
        synchronized (Endpoint.class) {
            writer = logWriter;
        }
        if (writer != null) {
            writer.write(new LogEntry(msg));
        }
    }
}
