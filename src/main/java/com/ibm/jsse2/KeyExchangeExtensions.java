package com.ibm.jsse2;

import javax.crypto.interfaces.DHPublicKey;

/**
 * The Diffie-Hellman keys of a key exchange.
 */
final class KeyExchangeExtensions {

    private KeyExchangeExtensions() {
    }

    // the ephemeral public key that is sent
    static final class DhKeyExtension implements HelloExtension {
        final DHPublicKey publicKey;

        DhKeyExtension(DHPublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }

    // the peer's ephemeral public key, once received, and its group
    static final class KeyEntry implements ServerHelloExtension {
        final DHPublicKey publicKey;
        final SupportedGroupsExtension.NamedGroup namedGroup;

        KeyEntry(DHPublicKey publicKey, SupportedGroupsExtension.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }
    }
}
