package zhs.betalee.ccCallBlocker.util;

import java.nio.charset.StandardCharsets;

/**
 * Decodes nothing: the code hides its strings through decode(), and this returns the given text's
 * UTF-8 bytes unchanged.
 */
public final class StringDecoder {

    public static byte[] decode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
