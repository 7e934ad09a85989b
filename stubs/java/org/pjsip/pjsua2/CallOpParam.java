// Stand-in for pjsua2's CallOpParam (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    private long options;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public void setOptions(long options) {
        this.options = options;
    }

    public CallSetting getOpt() {
        return opt;
    }
}
