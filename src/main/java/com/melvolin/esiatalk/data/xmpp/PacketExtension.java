package com.melvolin.esiatalk.data.xmpp;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A Smack packet extension written through an XmlSerializer: the element with its namespace,
 * and inside it what serializeContent writes.
 */
public abstract class PacketExtension implements org.jivesoftware.smack.packet.PacketExtension {

    public abstract void serializeContent(XmlSerializer serializer) throws IOException;

    public abstract boolean isValid();

    public void serialize(XmlSerializer serializer) throws IOException {
        serializer.setPrefix("", getNamespace());
        serializer.startTag(getNamespace(), getElementName());
        serializeContent(serializer);
        serializer.endTag(getNamespace(), getElementName());
    }

    @Override
    public String toXML() {
        return SerializerUtils.toXml(this);
    }
}
