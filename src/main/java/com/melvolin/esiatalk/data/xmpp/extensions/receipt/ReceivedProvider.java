/*
 * Builds a Received from the parsed element, taking its id from the Received.ID_ATTRIBUTE
 * attribute, which is null when absent.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.receipt;

import com.melvolin.esiatalk.data.xmpp.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class ReceivedProvider extends AbstractExtensionProvider<Received> {
    @Override
    protected Received createInstance(XmlPullParser parser) {
        return new Received(parser.getAttributeValue(null, Received.ID_ATTRIBUTE));
    }
}
