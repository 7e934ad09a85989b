// Stand-in for the XMPP Ping IQ (XEP-0199) that Smack's later smackx jars carry and smackx 3.2.1
// lacks: <iq><ping xmlns='urn:xmpp:ping'/></iq>. Its no-argument constructor lets Smack's
// ProviderManager build it for the element "ping" of namespace "urn:xmpp:ping".
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {
    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    public Ping() {
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
    }
}
