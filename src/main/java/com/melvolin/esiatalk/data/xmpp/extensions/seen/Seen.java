/*
 * Models a seen marker whose single ids attribute holds semicolon-separated message ids, as the
 * manager splits them. Serialization writes only that attribute under the seen element and
 * namespace.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.seen;

import com.melvolin.esiatalk.data.xmpp.PacketExtension;
import com.melvolin.esiatalk.data.xmpp.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Seen extends PacketExtension {
    public static final String ELEMENT_NAME = "seen";
    public static final String ID_ATTRIBUTE = "ids";
    public static final String NAMESPACE = "urn:xmpp:seen";

    private final String ids;

    public Seen(String ids) {
        this.ids = ids;
    }

    public String getIds() {
        return ids;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void serializeContent(XmlSerializer xmlSerializer) throws IOException {
        SerializerUtils.setTextAttribute(xmlSerializer, ID_ATTRIBUTE, ids);
    }

    @Override
    public boolean isValid() {
        // A Seen built from an element without the ids attribute reports itself invalid.
        return ids != null;
    }
}
