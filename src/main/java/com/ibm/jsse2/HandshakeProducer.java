package com.ibm.jsse2;

import java.io.IOException;

/**
 * Produces one handshake message and writes it to the handshake output.
 */
interface HandshakeProducer {
    byte[] produce(HandshakeInput hi, SSLHandshake.HandshakeMessage message) throws IOException;
}
