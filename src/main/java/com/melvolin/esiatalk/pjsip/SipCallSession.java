/*
 * Parcelable record of one call, read by the in-call screen and by the call notification. Fields
 * are set one by one through the setters. isAfterEnded, isActive and isBeforeConfirmed classify
 * the call by comparing callState with the CONFIRMED and DISCONNECTED codes. writeToParcel and the
 * private Parcel constructor must list the fields in the same order and with the same types.
 */
package com.melvolin.esiatalk.pjsip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one call as the in-call screen shows it. callState holds the pjsip_inv_state value:
 * 0 NULL, 1 CALLING, 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED.
 */
public class SipCallSession implements Parcelable {
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    /**
     * -1 marks an id that has not been set yet.
     */
    private int callId = -1;
    private int accId = -1;
    private String remoteContact;
    private long connectStart = 0;
    /**
     * Starts at 0, the NULL state, so a fresh session is neither active nor ended but does count
     * as before confirmed.
     */
    private int callState = 0;
    private int lastStatusCode = 0;
    /**
     * Empty rather than null by default, though the setter or a parcel can still make it null.
     */
    private String lastStatusComment = "";
    /**
     * Has no setter, so it stays 0 unless a parcel carries another value.
     */
    private int mediaStatus = 0;
    private boolean incoming = false;
    private boolean missedCall = false;
    private boolean answered = false;
    private int callRole = 0;
    private boolean hideAcceptButton = false;
    private String textHangupButton;
    /** Wall-clock time (ms) the call was confirmed, 0 before */
    public long callStart = 0;

    public SipCallSession() {
    }

    /**
     * Reads back in writeToParcel's order. Ints, strings and longs are not tagged, so a field read
     * out of order silently takes another field's bytes.
     */
    private SipCallSession(Parcel in) {
        callId = in.readInt();
        accId = in.readInt();
        remoteContact = in.readString();
        connectStart = in.readLong();
        callState = in.readInt();
        lastStatusCode = in.readInt();
        lastStatusComment = in.readString();
        mediaStatus = in.readInt();
        // Booleans travel as ints with 1 for true; any other value reads as false.
        incoming = in.readInt() == 1;
        missedCall = in.readInt() == 1;
        answered = in.readInt() == 1;
        callRole = in.readInt();
        hideAcceptButton = in.readInt() == 1;
        textHangupButton = in.readString();
        callStart = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(accId);
        dest.writeString(remoteContact);
        dest.writeLong(connectStart);
        dest.writeInt(callState);
        dest.writeInt(lastStatusCode);
        dest.writeString(lastStatusComment);
        dest.writeInt(mediaStatus);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeInt(missedCall ? 1 : 0);
        dest.writeInt(answered ? 1 : 0);
        dest.writeInt(callRole);
        dest.writeInt(hideAcceptButton ? 1 : 0);
        dest.writeString(textHangupButton);
        // callStart goes last on both sides; a new field must be added at the same position in the
        // constructor and here.
        dest.writeLong(callStart);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setAccId(int accId) {
        this.accId = accId;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public String getLastStatusComment() {
        return lastStatusComment;
    }

    public void setLastStatusComment(String lastStatusComment) {
        this.lastStatusComment = lastStatusComment;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isMissedCall() {
        return missedCall;
    }

    public void setIsMissedCall(boolean missedCall) {
        this.missedCall = missedCall;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setCallRole(int callRole) {
        this.callRole = callRole;
    }

    public boolean isHideAcceptButton() {
        return hideAcceptButton;
    }

    public void setHideAcceptButton(boolean hideAcceptButton) {
        this.hideAcceptButton = hideAcceptButton;
    }

    public String getTextHangupButton() {
        return textHangupButton;
    }

    public void setTextHangupButton(String textHangupButton) {
        this.textHangupButton = textHangupButton;
    }

    /**
     * True only in state 6; a session still at 0 is not ended.
     */
    public boolean isAfterEnded() {
        return callState == STATE_DISCONNECTED;
    }

    /**
     * Active covers states 1 to 5, e.g. EARLY (3) or CONFIRMED (5), and excludes NULL (0) and
     * DISCONNECTED (6). Any other value also counts as active.
     */
    public boolean isActive() {
        return callState != 0 && callState != STATE_DISCONNECTED;
    }

    /**
     * A plain numeric comparison: 0 to 4 give true, so a NULL session counts as before confirmed,
     * while 5 and 6 give false.
     */
    public boolean isBeforeConfirmed() {
        return callState < STATE_CONFIRMED;
    }

    @Override
    public String toString() {
        // Leaves out connectStart, mediaStatus and the two button fields.
        return "SipCallSession{callId=" + callId + ", accId=" + accId + ", remoteContact=" + remoteContact
                + ", callState=" + callState + ", lastStatusCode=" + lastStatusCode
                + ", lastStatusComment=" + lastStatusComment + ", incoming=" + incoming
                + ", missed=" + missedCall + ", answered=" + answered + ", callRole=" + callRole
                + ", callStart=" + callStart + "}";
    }
}
