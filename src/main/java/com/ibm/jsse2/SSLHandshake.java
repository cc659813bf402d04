package com.ibm.jsse2;

import java.io.IOException;

/**
 * The handshake message types, and the messages themselves.
 */
enum SSLHandshake {
    HELLO_REQUEST((byte) 0),
    SERVER_KEY_EXCHANGE((byte) 12);

    final byte id;

    SSLHandshake(byte id) {
        this.id = id;
    }

    abstract static class HandshakeMessage {
        final HandshakeContext handshakeContext;

        HandshakeMessage(HandshakeContext handshakeContext) {
            this.handshakeContext = handshakeContext;
        }

        abstract SSLHandshake handshakeType();

        // the length of the body
        abstract int messageLength();

        // writes the body
        abstract void send(HandshakeOutStream hos) throws IOException;

        // writes the whole message: type, 24-bit length, body
        void write(HandshakeOutStream hos) throws IOException {
            int length = messageLength();
            hos.write(handshakeType().id);
            hos.write(length >> 16);
            hos.write(length >> 8);
            hos.write(length);
            send(hos);
        }
    }
}
