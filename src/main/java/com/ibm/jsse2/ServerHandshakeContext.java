/*
 * Server-side handshake state: the shared HandshakeContext fields plus a list of local entries,
 * such as the ephemeral Diffie-Hellman key and the signing certificate, which a producer reads.
 */
package com.ibm.jsse2;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The server side of a handshake.
 */
final class ServerHandshakeContext extends HandshakeContext {
    final List<HelloExtension> extensions = new ArrayList<>();

    ServerHandshakeContext(ProtocolVersion protocolVersion, List<SignatureScheme> localSupportedSignatureSchemes,
            RandomCookie clientRandom, RandomCookie serverRandom, OutputStream transport) {
        super(protocolVersion, localSupportedSignatureSchemes, clientRandom, serverRandom, transport);
    }
}
