// Stand-in for pjsua2's TransportInfo (pjsua2: the Java binding of the native PJSIP SIP stack).
package org.pjsip.pjsua2;

public class TransportInfo {
    private final int id;
    private final String typeName;

    TransportInfo(int id, String typeName) {
        this.id = id;
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getId() {
        return id;
    }
}
