// Stand-in for pjsua2's OnCallStateParam (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
