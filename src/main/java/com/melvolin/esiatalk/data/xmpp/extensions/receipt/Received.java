/*
 * Receipt extension that carries the id of a delivered message; its element name and namespace are
 * also the keys under which ConnectionManager registers ReceivedProvider to parse incoming
 * receipts.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.receipt;

import com.melvolin.esiatalk.data.xmpp.PacketExtension;
import com.melvolin.esiatalk.data.xmpp.SerializerUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Delivery receipt (XEP-0184) for the message with the given id.
 */
public class Received extends PacketExtension {
    public static final String ELEMENT_NAME = "received";
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ID_ATTRIBUTE = "id";

    private final String id;

    public Received(String id) {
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
        // The id is written only as an attribute of the element, with no child content.
        SerializerUtils.setTextAttribute(xmlSerializer, ID_ATTRIBUTE, id);
    }

    @Override
    public boolean isValid() {
        // Always valid: no field is checked before sending.
        return true;
    }
}
