/*
 * Restarts the SIP stack on the service's executor when the device moves to a different connected
 * network, and refreshes registrations when an account changes. startMonitoring records the
 * current network key and turns handling on. stopMonitoring turns it off, and while it is off
 * every broadcast is ignored. Each network is identified by a "type/subtype" string built in
 * currentNetwork.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.Log;

/**
 * Registered by SipService while the stack runs. An account change refreshes the resources the
 * service holds; a change of the connected network restarts the stack so that the account
 * registers again on the new network.
 */
public class DynamicReceiver extends BroadcastReceiver {
    private static final String THIS_FILE = "DynamicReceiver";

    private final SipService service;
    private boolean monitoring = false;
    private String lastNetwork;

    public DynamicReceiver(SipService service) {
        this.service = service;
    }

    public void startMonitoring() {
        // The snapshot is taken when monitoring starts, so the first broadcast restarts the stack
        // only if the network really differs.
        lastNetwork = currentNetwork();
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!monitoring) {
            return;
        }
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            String network = currentNetwork();
            Log.d(THIS_FILE, "Network " + lastNetwork + " -> " + network);
            // A null key, meaning nothing is connected, never restarts the stack. Because that
            // null is still stored below, going offline and then back to the same network restarts
            // once. For example A -> null -> A restarts on the second change.
            if (network != null && !network.equals(lastNetwork)) {
                service.getExecutor().execute(new SipService.SipRunnable() {
                    @Override
                    protected void doRun() throws SipService.SameThreadException {
                        service.restartSipStack();
                    }
                });
            }
            lastNetwork = network;
        } else if ("com.melvolin.esiatalk.pjsip.ACCOUNT_CHANGED".equals(action)) {
            service.updateRegistrationsState();
        }
    }

    /**
     * Returns null when offline. Otherwise it joins the type and subtype names with "/", so a
     * change of subtype alone also counts as a new network.
     */
    private String currentNetwork() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return null;
        }
        return ni.getTypeName() + "/" + ni.getSubtypeName();
    }
}
