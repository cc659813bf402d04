package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Parses and processes the body of one received handshake message.
 */
interface HandshakeConsumer {
    void consume(HandshakeInput hi, ByteBuffer message) throws IOException;
}
