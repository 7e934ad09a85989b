/*
 * Turns a PacketExtension into XML text with Android's pull serializer, and lets content writers
 * skip attributes that have no value.
 */
package com.melvolin.esiatalk.data.xmpp;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes packet extensions as XML text.
 */
public class SerializerUtils {

    private SerializerUtils() {
    }

    /**
     * Writes an attribute; a null value writes nothing.
     */
    public static void setTextAttribute(XmlSerializer serializer, String name, String value)
            throws IOException {
        if (value == null)
            return;
        serializer.attribute(null, name, value);
    }

    public static String toXml(PacketExtension extension) {
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(writer);
            extension.serialize(serializer);
            // Flushed so that the StringWriter holds all the written text before it is read.
            serializer.flush();
        } catch (IOException e) {
            // Wrapped as unchecked because PacketExtension.toXML, its caller, declares no
            // exceptions.
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
