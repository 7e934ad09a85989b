/*
 * Snapshot of the account's registration and settings, built from a PjSipAccount and passed
 * between components as a Parcelable. The constructor reads the registration fields from the
 * stack's AccountInfo. It then takes user, server, port and transport from the parsed id uri, and
 * the first credential's data as the password. A field keeps its default when its step has nothing
 * to read.
 */
package com.melvolin.esiatalk.pjsip;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvolin.esiatalk.utils.SipUri;

import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;

/**
 * Registration state and settings of the SIP account, read from the stack's account.
 * transport is the settings index: 0 UDP, 1 TCP, 2 TLS.
 */
public class SipProfileState implements Parcelable {
    private int statusCode = 0;
    private String statusText = "";
    private int expires = 0;
    private boolean active = false;
    private String server = "";
    private String port = "";
    private String username = "";
    private String password = "";
    private int transport = 0;

    public SipProfileState(PjSipAccount account) {
        // A null account gives all defaults: status 0, inactive, empty strings and transport 0.
        if (account == null) {
            return;
        }
        try {
            AccountInfo info = account.getInfo();
            statusText = info.getRegStatusText();
            expires = info.getRegExpiresSec();
            active = info.getRegIsActive();
            // Order matters here. Anything that throws in this block leaves the earlier fields set
            // and the later ones at their defaults, so statusCode can stay 0 while statusText is
            // already filled.
            statusCode = info.getRegStatus().swigValue();
        } catch (Exception e) {
            // Unknown status code or no info yet: keep what was read
        }
        // Runs whether or not getInfo succeeded, so the settings are filled even for an account
        // that has no registration info yet.
        if (account.cfg != null) {
            SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(account.cfg.getIdUri());
            username = infos.userName;
            server = infos.domain;
            port = infos.port;
            transport = infos.transport;
            AuthCredInfoVector creds = account.cfg.getSipConfig().getAuthCreds();
            // Only the first credential is read; when there is none, password stays empty.
            if (creds.size() > 0) {
                password = creds.get(0).getData();
            }
        }
    }

    /**
     * Same field order as writeToParcel; the two must change together.
     */
    private SipProfileState(Parcel in) {
        statusCode = in.readInt();
        statusText = in.readString();
        expires = in.readInt();
        active = in.readInt() == 1;
        server = in.readString();
        port = in.readString();
        username = in.readString();
        password = in.readString();
        transport = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusText);
        dest.writeInt(expires);
        dest.writeInt(active ? 1 : 0);
        dest.writeString(server);
        dest.writeString(port);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(transport);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
        public SipProfileState createFromParcel(Parcel in) {
            return new SipProfileState(in);
        }

        public SipProfileState[] newArray(int size) {
            return new SipProfileState[size];
        }
    };

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getExpires() {
        return expires;
    }

    public boolean isActive() {
        return active;
    }

    public String getServer() {
        return server;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getTransport() {
        return transport;
    }
}
