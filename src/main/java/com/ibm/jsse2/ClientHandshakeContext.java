/*
 * Client-side handshake state: the shared HandshakeContext fields plus a list of received-side
 * entries, such as the peer's certificate key, which the caller fills before a consumer reads
 * them.
 */
package com.ibm.jsse2;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The client side of a handshake.
 */
final class ClientHandshakeContext extends HandshakeContext {
    final List<ServerHelloExtension> extensions = new ArrayList<>();

    ClientHandshakeContext(ProtocolVersion protocolVersion, List<SignatureScheme> localSupportedSignatureSchemes,
            RandomCookie clientRandom, RandomCookie serverRandom, OutputStream transport) {
        super(protocolVersion, localSupportedSignatureSchemes, clientRandom, serverRandom, transport);
    }
}
