/*
 * Builds debug-log text: hex renderings of numbers and bytes, and copies of strings whose control
 * characters are escaped so they cannot break log lines.
 */
package com.ibm.jsse2;

/**
 * Text for the debug log.
 */
final class LogText {

    private LogText() {
    }

    /**
     * Long.toHexString gives the unsigned two's-complement form without padding, so -1 becomes
     * ffffffffffffffff and 10 becomes a.
     */
    static String toHex(long value) {
        return Long.toHexString(value);
    }

    static String toHex(byte[] bytes) {
        return HexFormatter.toHexString(bytes);
    }

    static String toHex(byte value) {
        return HexFormatter.toHexString(new byte[] {value});
    }

    // control characters but line breaks and tabs are written as escapes
    static String sanitize(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Example: a bell character (code 7) is an ISO control, so it is written as a
            // backslash, u and the digits 0007.
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
