/*
 * Packet extension that carries a single id in an undelivered element under its own namespace.
 * UndeliveredProvider builds it from incoming XML, and UndeliveredMessageHandler reads its id to
 * mark the matching outgoing message.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.undelivered;

import com.melvolin.esiatalk.data.xmpp.PacketExtension;
import com.melvolin.esiatalk.data.xmpp.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Undelivered extends PacketExtension {
    public static final String ELEMENT_NAME = "undelivered";

    public static final String NAMESPACE = "urn:etalk:undelivered";

    public static final String ID_ATTRIBUTE = "id";

    /**
     * May be null when the parsed element had no id attribute.
     */
    private final String id;

    public Undelivered(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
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
        // Writes the id as the element's only attribute; the element name and namespace come from
        // the two getters above.
        SerializerUtils.setTextAttribute(xmlSerializer, ID_ATTRIBUTE, id);
    }

    @Override
    public boolean isValid() {
        // An extension without an id counts as invalid.
        return id != null;
    }
}
