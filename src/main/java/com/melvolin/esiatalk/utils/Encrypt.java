package com.melvolin.esiatalk.utils;

import java.io.File;
import java.io.InputStream;

/**
 * Reader of the encrypted TLS assets (ce, cl, pk). Those assets are not shipped with this build
 * and their decoding is not part of it: nothing is decoded or written, and the path given back
 * is empty, so the TLS transport runs without certificate files.
 */
public class Encrypt {

    public static String readEncryptedFile(InputStream in, File out) {
        return "";
    }
}
