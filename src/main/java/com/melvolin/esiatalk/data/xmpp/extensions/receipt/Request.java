/*
 * Builds the empty request element in the receipts namespace, which asks the receiving client to
 * send back a delivery receipt.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.receipt;

import com.melvolin.esiatalk.data.xmpp.PacketExtension;

import org.xmlpull.v1.XmlSerializer;

/**
 * Asks the peer for a delivery receipt (XEP-0184).
 */
public class Request extends PacketExtension {
    public static final String ELEMENT_NAME = "request";
    public static final String NAMESPACE = "urn:xmpp:receipts";

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * The element has no attributes or children, so nothing is written between its tags.
     */
    @Override
    public void serializeContent(XmlSerializer xmlSerializer) {
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
