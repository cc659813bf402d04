package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Gathers outgoing handshake messages; flush delivers them to the transport.
 */
final class HandshakeOutStream extends ByteArrayOutputStream {
    private final OutputStream transport;

    HandshakeOutStream(OutputStream transport) {
        this.transport = transport;
    }

    void putInt16(int value) {
        write(value >> 8);
        write(value);
    }

    // a vector with a 16-bit length
    void putBytes16(byte[] bytes) {
        putInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() throws IOException {
        writeTo(transport);
        reset();
        transport.flush();
    }
}
