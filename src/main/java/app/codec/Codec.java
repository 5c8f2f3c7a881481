/*
 * Turns a string into its UTF-8 bytes through one static helper.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

public final class Codec {
    private Codec() {}

    /** The text's UTF-8 bytes. */
    public static byte[] encode(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
