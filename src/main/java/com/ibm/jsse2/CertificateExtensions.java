package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The keys of the certificates of a handshake.
 */
final class CertificateExtensions {

    private CertificateExtensions() {
    }

    // the local certificate's public key and the private key that signs for it
    static final class CertificateChainExtension implements HelloExtension {
        final PublicKey publicKey;
        final PrivateKey privateKey;

        CertificateChainExtension(PublicKey publicKey, PrivateKey privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    // the public key of the peer's certificate, that verifies its signatures
    static final class CertificateKeyEntry implements ServerHelloExtension {
        final PublicKey publicKey;

        CertificateKeyEntry(PublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }
}
