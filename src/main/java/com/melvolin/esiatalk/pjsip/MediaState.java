/*
 * Parcelable snapshot of the two audio flags, so they can be carried between components in an
 * Intent or a Bundle.
 */
package com.melvolin.esiatalk.pjsip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio routing of the call, as MediaManager last set it.
 */
public class MediaState implements Parcelable {
    public boolean isMicrophoneMute = false;
    public boolean isSpeakerphoneOn = false;

    public MediaState() {
    }

    /**
     * Reads the flags in the order writeToParcel writes them, each as an int where 1 is true;
     * changing one order without the other swaps the two flags.
     */
    private MediaState(Parcel in) {
        isMicrophoneMute = in.readInt() == 1;
        isSpeakerphoneOn = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isMicrophoneMute ? 1 : 0);
        dest.writeInt(isSpeakerphoneOn ? 1 : 0);
    }

    public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
