/*
 * Builds a Seen from the parsed element's ids attribute; if the attribute is absent the value is
 * null, so the result is invalid.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.seen;

import com.melvolin.esiatalk.data.xmpp.AbstractExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class SeenProvider extends AbstractExtensionProvider<Seen> {
    @Override
    public Seen createInstance(XmlPullParser xmlPullParser) {
        return new Seen(xmlPullParser.getAttributeValue(null, Seen.ID_ATTRIBUTE));
    }
}
