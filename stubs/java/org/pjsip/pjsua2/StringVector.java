// Stand-in for pjsua2's StringVector (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}
