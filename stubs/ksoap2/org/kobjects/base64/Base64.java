/*
 * Stand-in for the kobjects Base64 codec that ksoap2 ships (served by no registry); it hands on
 * to java.util.Base64.
 */
package org.kobjects.base64;

import java.io.IOException;
import java.io.OutputStream;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    public static void decode(String text, OutputStream out) throws IOException {
        out.write(decode(text));
    }
}
