package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The keys of the certificates of a handshake.
 */
final class CertificateExtensions {

    private CertificateExtensions() {
    }

    // the key that signs for the local certificate
    static final class CertificateChainExtension implements HelloExtension {
        final PrivateKey publicKey;

        CertificateChainExtension(PrivateKey publicKey) {
            this.publicKey = publicKey;
        }
    }

    // the public key of the peer's certificate, that verifies its signatures
    static final class DhKeyEntry implements ServerHelloExtension {
        final PublicKey publicKey;

        DhKeyEntry(PublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }
}
