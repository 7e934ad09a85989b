// Stand-in for pjsua2's CallSetting (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount = 1;
    private long videoCount = 1;
    private long flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
