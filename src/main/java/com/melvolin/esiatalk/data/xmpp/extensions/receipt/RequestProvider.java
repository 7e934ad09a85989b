/*
 * Turns any parsed request element into a fresh Request, reading nothing from the parser's
 * attributes.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.receipt;

import com.melvolin.esiatalk.data.xmpp.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class RequestProvider extends AbstractExtensionProvider<Request> {
    @Override
    protected Request createInstance(XmlPullParser parser) {
        return new Request();
    }
}
