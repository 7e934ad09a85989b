package com.melvolin.esiatalk.pjsip;

import com.melvolin.esiatalk.pjsip.SipCallSession;
import com.melvolin.esiatalk.pjsip.SipProfileState;
import com.melvolin.esiatalk.pjsip.MediaState;

interface ISipService {
	int getVersion();

	void sipStart(boolean incoming);
	void sipStop();
	SipProfileState getSipProfileState();
	void saveAccount(String user, String ip, String port, String password, int transport);
	void setRegistration(boolean state);
	void sendGCMTokenToBackend(String token);

	void makeCall(String number);
	void acceptCall();
	boolean hangupCall();
	void holdCall();
	void unHoldCall();
	void muteCall(int mute);
	void dialDtmf(int code);
	void stopSetupTone();
	SipCallSession[] getCalls();

	MediaState getCurrentMediaState();
	void setMicrophoneMute(boolean on);
	void setSpeakerphoneOn(boolean on);
	void setBluetoothOn(boolean on);
	void adjustVolume(in SipCallSession callInfo, int direction, int flags);
}
