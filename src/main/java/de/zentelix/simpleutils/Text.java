/*
 * Base64-encodes a string's UTF-8 bytes, using the standard alphabet with padding.
 */
package de.zentelix.simpleutils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Text {

    public static String Base64encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
