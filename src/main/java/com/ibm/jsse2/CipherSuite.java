/*
 * Pairs each cipher suite with the hash that digests its handshake transcript; HashAlg.name is a
 * standard MessageDigest algorithm name, so MessageDigest.getInstance(suite.hashAlg.name) gives
 * the matching digest.
 */
package com.ibm.jsse2;

/**
 * The cipher suites, with the hash of their handshake transcript.
 */
enum CipherSuite {
    TLS_AES_128_GCM_SHA256(HashAlg.H_SHA256),
    TLS_AES_256_GCM_SHA384(HashAlg.H_SHA384),
    TLS_DHE_RSA_WITH_AES_128_GCM_SHA256(HashAlg.H_SHA256),
    TLS_DHE_RSA_WITH_AES_256_GCM_SHA384(HashAlg.H_SHA384);

    final HashAlg hashAlg;

    CipherSuite(HashAlg hashAlg) {
        this.hashAlg = hashAlg;
    }

    enum HashAlg {
        H_SHA256("SHA-256"),
        H_SHA384("SHA-384");

        final String name;

        HashAlg(String name) {
            this.name = name;
        }
    }
}
