/*
 * Reads big-endian fields from a received message buffer, checking the remaining bytes first so
 * that truncated input raises SSLProtocolException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads the fields of a received message.
 */
final class Record {

    private Record() {
    }

    static int readUint16(ByteBuffer m) throws IOException {
        if (m.remaining() < 2) {
            throw new SSLProtocolException("Insufficient data for a 16-bit value");
        }
        // Each byte is masked to 0..255 before shifting, so 0x01 0xFF gives 511 and never a
        // negative value.
        return ((m.get() & 0xFF) << 8) | (m.get() & 0xFF);
    }

    // a vector with a 16-bit length
    static byte[] readVector(ByteBuffer m) throws IOException {
        int length = readUint16(m);
        // When this check fails, the length field has already been consumed, so the position has
        // moved two bytes; a length of 0 yields an empty array.
        if (length > m.remaining()) {
            throw new SSLProtocolException("Insufficient data for a vector of " + length + " bytes");
        }
        byte[] bytes = new byte[length];
        m.get(bytes);
        return bytes;
    }
}
