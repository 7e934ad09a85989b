/*
 * Bridges pjsua2 account callbacks to the app. Registration changes and incoming calls are
 * forwarded to the observer given at construction, and each incoming call is wrapped in a
 * PjSipCalls that shares this account's service, observer and endpoint.
 */
package com.melvolin.esiatalk.pjsip;

import com.melvolin.esiatalk.service.SipService;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

public class PjSipAccount extends Account {
  public AccountConfig cfg;
  public Endpoint endpoint;
  public PjSipObserver observer;

  private SipService service;

  public PjSipAccount(SipService service, AccountConfig config, PjSipObserver observer, Endpoint endpoint) {
    super();
    cfg = config;

    this.observer = observer;
    this.endpoint = endpoint;
    this.service = service;
  }

  @Override
  public void onRegState(OnRegStateParam prm) {
    super.onRegState(prm);

    System.out.println("======== Register State ======== ");

    // The account itself is reported before the registration code, reason and expiration, so
    // observers get the two notices in that order.
    observer.notifyAccountState(this);
    observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
  }

  @Override
  public void onIncomingCall(OnIncomingCallParam prm) {
    super.onIncomingCall(prm);

    System.out.println("======== Incoming call ======== ");
    // A new wrapper is built for every incoming call id.
    PjSipCalls call = new PjSipCalls(service, this, prm.getCallId(), observer, endpoint);
    observer.notifyIncomingCall(call);
  }
}
