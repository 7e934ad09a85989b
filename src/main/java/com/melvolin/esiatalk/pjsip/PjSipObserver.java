/*
 * Callback contract for the pjsip layer, covering account and registration changes, incoming
 * calls, call state changes and RTP statistics.
 */
package com.melvolin.esiatalk.pjsip;

import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.rtpStatisticParam;

public interface PjSipObserver {

  void notifyAccountState(PjSipAccount accountState);

  void notifyRegState(pjsip_status_code code, String reason, int expiration);

  void notifyIncomingCall(PjSipCalls call);

  void notifyCallState(PjSipCalls call);

  void notifyRTPStatistic(rtpStatisticParam param);
}
