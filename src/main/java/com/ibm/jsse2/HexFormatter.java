package com.ibm.jsse2;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.stream.Collectors;

/**
 * Bytes of numbers, and hex text.
 */
final class HexFormatter {

    private HexFormatter() {
    }

    // the magnitude of a non-negative number, without a leading sign byte
    static byte[] toBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    // each line of a hex dump behind the prefix
    static String formatHex(String dump, String prefix) {
        return dump.lines().map(line -> prefix + line).collect(Collectors.joining("\n"));
    }

    static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
