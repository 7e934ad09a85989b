/*
 * Copies one set of RTP statistics out of a pjsua2 rtpStatisticParam into plain fields and makes
 * them Parcelable. Counts and jitter values are copied directly. Each rate, percentage and score
 * arrives as an integral and a decimal part, which are joined as text and parsed into a float.
 * writeToParcel and readFromParcel share a fixed field order that CREATOR relies on to rebuild an
 * instance.
 */
package com.melvolin.esiatalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.pjsip.pjsua2.rtpStatisticParam;

public class RTPStatistic implements Parcelable {
    /**
     * Int fields are copied unchanged from the pjsua2 parameter; every float field below is
     * rebuilt from an integral and a decimal part.
     */
    private int roundtrip_delay;
   
    private int min_jitter;
    private int avg_jitter;
    private int max_jitter;
    
    private int rcvd_pkt_cnt;
    private int dcard_pkt_cnt;
    
    private float avg_nwloss_per;
    private float avg_dscrd_pkt_per;
    private float avg_e_mos;
    private float avg_r_factor;
    
    private float min_kbps_transmitd;
    private float avg_kbps_transmitd;
    private float max_kbps_transmitd;
    
    private float min_kbps_received;
    private float avg_kbps_received;
    private float max_kbps_received;
    
    /**
     * Leaves every metric at zero; values can then be filled through the setters.
     */
    public RTPStatistic() {
        
    }
    
    /**
     * Reads each getter once and stores the value through the matching setter, so changing a
     * setter also changes what this constructor keeps.
     */
    public RTPStatistic(rtpStatisticParam prm) {
        this.setRoundtrip_delay(prm.getRoundtrip_delay());
        this.setMin_jitter(prm.getMin_jitter());
        this.setAvg_jitter(prm.getAvg_jitter());
        this.setMax_jitter(prm.getMax_jitter());
        this.setRcvd_pkt_cnt(prm.getRcvd_pkt_cnt());
        this.setDcard_pkt_cnt(prm.getDcard_pkt_cnt());
        // The two parts are concatenated around a dot and parsed: integral 2 and decimal 75 give
        // "2.75", so 2.75f. The decimal part is taken as the digits it prints as, not scaled. If
        // the joined text is not a number, Float.parseFloat throws NumberFormatException and no
        // instance is made.
        this.setAvg_nwloss_per(Float.parseFloat(prm.getAvg_nwloss_per_integral() + "." + prm.getAvg_nwloss_per_decimal()));
        this.setAvg_dscrd_pkt_per(Float.parseFloat(prm.getAvg_dscrd_pkt_per_integral() + "." + prm.getAvg_dscrd_pkt_per_decimal()));
        this.setAvg_e_mos(Float.parseFloat(prm.getAvg_e_mos_integral() + "." + prm.getAvg_e_mos_decimal()));
        this.setAvg_r_factor(Float.parseFloat(prm.getAvg_r_factor_integral() + "." + prm.getAvg_r_factor_decimal()));
        this.setMin_kbps_transmitd(Float.parseFloat(prm.getMin_kbps_transmitd_integral() + "." + prm.getMin_kbps_transmitd_decimal()));
        this.setAvg_kbps_transmitd(Float.parseFloat(prm.getAvg_kbps_transmitd_integral() + "." + prm.getAvg_kbps_transmitd_decimal()));
        this.setMax_kbps_transmitd(Float.parseFloat(prm.getMax_kbps_transmitd_integral() + "." + prm.getMax_kbps_transmitd_decimal()));
        this.setMin_kbps_received(Float.parseFloat(prm.getMin_kbps_received_integral() + "." + prm.getMin_kbps_received_decimal()));
        this.setAvg_kbps_received(Float.parseFloat(prm.getAvg_kbps_received_integral() + "." + prm.getAvg_kbps_received_decimal()));
        this.setMax_kbps_received(Float.parseFloat(prm.getMax_kbps_received_integral() + "." + prm.getMax_kbps_received_decimal()));
    }

    /**
     * Zero tells Android the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Must read in exactly the order writeToParcel writes, six ints then ten floats, because a
     * Parcel has no field names and any mismatch shifts every later value.
     */
    private final void readFromParcel(Parcel in) {
        roundtrip_delay = in.readInt();
        min_jitter = in.readInt();
        avg_jitter = in.readInt();
        max_jitter = in.readInt();
        rcvd_pkt_cnt = in.readInt();
        dcard_pkt_cnt = in.readInt();
        avg_nwloss_per = in.readFloat();
        avg_dscrd_pkt_per = in.readFloat();
        avg_e_mos = in.readFloat();
        avg_r_factor = in.readFloat();
        min_kbps_transmitd = in.readFloat();
        avg_kbps_transmitd = in.readFloat();
        max_kbps_transmitd = in.readFloat();
        // avg_kbps_received comes before min_kbps_received here, matching writeToParcel; swapping
        // only one side would exchange the two values.
        avg_kbps_received = in.readFloat();
        min_kbps_received = in.readFloat();
        max_kbps_received = in.readFloat();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<RTPStatistic> CREATOR
            = new Parcelable.Creator<RTPStatistic>() {
        @Override
        public RTPStatistic createFromParcel(Parcel in) {
            return new RTPStatistic(in);
        }

        @Override
        public RTPStatistic[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcel needs when unpacking
            // arrays.
            return new RTPStatistic[size];
        }
    };
    
    /**
     * Used by CREATOR; the parcel must have been written by writeToParcel of this class.
     */
    public RTPStatistic(Parcel in){
        readFromParcel(in);
     }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(roundtrip_delay);
        parcel.writeInt(min_jitter);
        parcel.writeInt(avg_jitter);
        parcel.writeInt(max_jitter);
        parcel.writeInt(rcvd_pkt_cnt);
        parcel.writeInt(dcard_pkt_cnt);
        parcel.writeFloat(avg_nwloss_per);
        parcel.writeFloat(avg_dscrd_pkt_per);
        parcel.writeFloat(avg_e_mos);
        parcel.writeFloat(avg_r_factor);
        parcel.writeFloat(min_kbps_transmitd);
        parcel.writeFloat(avg_kbps_transmitd);
        parcel.writeFloat(max_kbps_transmitd);
        // Written ahead of min_kbps_received, mirroring the read order.
        parcel.writeFloat(avg_kbps_received);
        parcel.writeFloat(min_kbps_received);
        parcel.writeFloat(max_kbps_received);
    }

    /**
     * Plain accessors with no checks; any int or float is accepted, including negatives.
     */
    public int getRoundtrip_delay() {
        return roundtrip_delay;
    }

    public void setRoundtrip_delay(int roundtrip_delay) {
        this.roundtrip_delay = roundtrip_delay;
    }

    public int getMin_jitter() {
        return min_jitter;
    }

    public void setMin_jitter(int min_jitter) {
        this.min_jitter = min_jitter;
    }

    public int getAvg_jitter() {
        return avg_jitter;
    }

    public void setAvg_jitter(int avg_jitter) {
        this.avg_jitter = avg_jitter;
    }

    public int getMax_jitter() {
        return max_jitter;
    }

    public void setMax_jitter(int max_jitter) {
        this.max_jitter = max_jitter;
    }

    public int getRcvd_pkt_cnt() {
        return rcvd_pkt_cnt;
    }

    public void setRcvd_pkt_cnt(int rcvd_pkt_cnt) {
        this.rcvd_pkt_cnt = rcvd_pkt_cnt;
    }

    public int getDcard_pkt_cnt() {
        return dcard_pkt_cnt;
    }

    public void setDcard_pkt_cnt(int dcard_pkt_cnt) {
        this.dcard_pkt_cnt = dcard_pkt_cnt;
    }

    public float getAvg_nwloss_per() {
        return avg_nwloss_per;
    }

    public void setAvg_nwloss_per(float avg_nwloss_per) {
        this.avg_nwloss_per = avg_nwloss_per;
    }

    public float getAvg_dscrd_pkt_per() {
        return avg_dscrd_pkt_per;
    }

    public void setAvg_dscrd_pkt_per(float avg_dscrd_pkt_per) {
        this.avg_dscrd_pkt_per = avg_dscrd_pkt_per;
    }

    public float getAvg_e_mos() {
        return avg_e_mos;
    }

    public void setAvg_e_mos(float avg_e_mos) {
        this.avg_e_mos = avg_e_mos;
    }

    public float getAvg_r_factor() {
        return avg_r_factor;
    }

    public void setAvg_r_factor(float avg_r_factor) {
        this.avg_r_factor = avg_r_factor;
    }

    public float getMin_kbps_transmitd() {
        return min_kbps_transmitd;
    }

    public void setMin_kbps_transmitd(float min_kbps_transmitd) {
        this.min_kbps_transmitd = min_kbps_transmitd;
    }

    public float getAvg_kbps_transmitd() {
        return avg_kbps_transmitd;
    }

    public void setAvg_kbps_transmitd(float avg_kbps_transmitd) {
        this.avg_kbps_transmitd = avg_kbps_transmitd;
    }

    public float getMax_kbps_transmitd() {
        return max_kbps_transmitd;
    }

    public void setMax_kbps_transmitd(float max_kbps_transmitd) {
        this.max_kbps_transmitd = max_kbps_transmitd;
    }

    public float getAvg_kbps_received() {
        return avg_kbps_received;
    }

    public void setAvg_kbps_received(float avg_kbps_received) {
        this.avg_kbps_received = avg_kbps_received;
    }

    public float getMin_kbps_received() {
        return min_kbps_received;
    }

    public void setMin_kbps_received(float min_kbps_received) {
        this.min_kbps_received = min_kbps_received;
    }

    public float getMax_kbps_received() {
        return max_kbps_received;
    }

    public void setMax_kbps_received(float max_kbps_received) {
        this.max_kbps_received = max_kbps_received;
    }

}
