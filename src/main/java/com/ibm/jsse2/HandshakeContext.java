/*
 * Holds the state that producers and consumers share during one handshake: the protocol version,
 * the local signature schemes in preference order, both hello randoms, the constraints left by the
 * disabled-algorithm property, and a buffered output. Subclasses add the list of side-specific
 * extension entries.
 */
package com.ibm.jsse2;

import java.io.OutputStream;
import java.security.AlgorithmConstraints;
import java.util.List;

import sun.security.util.DisabledAlgorithmConstraints;

/**
 * The state of one handshake.
 */
abstract class HandshakeContext implements HandshakeInput {
    final TransportContext transportContext = new TransportContext();
    final ProtocolVersion protocolVersion;
    // the algorithms that jdk.tls.disabledAlgorithms leaves
    final AlgorithmConstraints algorithmConstraints =
            new DisabledAlgorithmConstraints(DisabledAlgorithmConstraints.PROPERTY_TLS_DISABLED_ALGS);
    final List<SignatureScheme> localSupportedSignatureSchemes;
    final RandomCookie clientRandom;
    final RandomCookie serverRandom;
    /**
     * Wraps the caller's transport; written messages stay buffered until HandshakeOutStream.flush
     * copies them out and resets the buffer.
     */
    final HandshakeOutStream handshakeOutput;

    HandshakeContext(ProtocolVersion protocolVersion, List<SignatureScheme> localSupportedSignatureSchemes,
            RandomCookie clientRandom, RandomCookie serverRandom, OutputStream transport) {
        this.protocolVersion = protocolVersion;
        this.localSupportedSignatureSchemes = localSupportedSignatureSchemes;
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
        this.handshakeOutput = new HandshakeOutStream(transport);
    }
}
