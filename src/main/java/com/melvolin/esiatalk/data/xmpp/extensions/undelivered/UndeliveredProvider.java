/*
 * Creates an Undelivered extension from the element being parsed, reading only its id attribute
 * with no namespace; if the attribute is missing, the id is null.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.undelivered;

import com.melvolin.esiatalk.data.xmpp.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class UndeliveredProvider extends AbstractExtensionProvider<Undelivered> {
    @Override
    protected Undelivered createInstance(XmlPullParser xmlPullParser) {
        return new Undelivered(xmlPullParser.getAttributeValue(null,
                Undelivered.ID_ATTRIBUTE));
    }
}
