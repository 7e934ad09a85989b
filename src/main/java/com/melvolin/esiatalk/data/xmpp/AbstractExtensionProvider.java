package com.melvolin.esiatalk.data.xmpp;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses one extension element: createInstance reads the start tag, and the parser is then moved
 * to the element's end tag.
 */
public abstract class AbstractExtensionProvider<T extends PacketExtension> implements
        PacketExtensionProvider {

    protected abstract T createInstance(XmlPullParser parser);

    @Override
    public org.jivesoftware.smack.packet.PacketExtension parseExtension(XmlPullParser parser)
            throws Exception {
        T instance = createInstance(parser);
        int depth = parser.getDepth();
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth))
            parser.next();
        return instance;
    }
}
