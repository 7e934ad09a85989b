// Stand-in for pjsua2's rtpStatisticParam (pjsua2: the Java binding of the native PJSIP SIP stack).
// The stand-in carries no RTP, so every figure is zero.
package org.pjsip.pjsua2;

public class rtpStatisticParam {
    public int getRoundtrip_delay() { return 0; }
    public int getMin_jitter() { return 0; }
    public int getAvg_jitter() { return 0; }
    public int getMax_jitter() { return 0; }
    public int getRcvd_pkt_cnt() { return 0; }
    public int getDcard_pkt_cnt() { return 0; }
    public int getAvg_nwloss_per_integral() { return 0; }
    public int getAvg_nwloss_per_decimal() { return 0; }
    public int getAvg_dscrd_pkt_per_integral() { return 0; }
    public int getAvg_dscrd_pkt_per_decimal() { return 0; }
    public int getAvg_e_mos_integral() { return 0; }
    public int getAvg_e_mos_decimal() { return 0; }
    public int getAvg_r_factor_integral() { return 0; }
    public int getAvg_r_factor_decimal() { return 0; }
    public int getMin_kbps_transmitd_integral() { return 0; }
    public int getMin_kbps_transmitd_decimal() { return 0; }
    public int getAvg_kbps_transmitd_integral() { return 0; }
    public int getAvg_kbps_transmitd_decimal() { return 0; }
    public int getMax_kbps_transmitd_integral() { return 0; }
    public int getMax_kbps_transmitd_decimal() { return 0; }
    public int getMin_kbps_received_integral() { return 0; }
    public int getMin_kbps_received_decimal() { return 0; }
    public int getAvg_kbps_received_integral() { return 0; }
    public int getAvg_kbps_received_decimal() { return 0; }
    public int getMax_kbps_received_integral() { return 0; }
    public int getMax_kbps_received_decimal() { return 0; }
}
