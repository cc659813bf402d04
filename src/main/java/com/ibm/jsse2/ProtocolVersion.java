package com.ibm.jsse2;

/**
 * The protocol versions, by their wire value.
 */
enum ProtocolVersion {
    TLS13(0x0304),
    TLS12(0x0303),
    TLS11(0x0302),
    TLS10(0x0301),
    SSL30(0x0300);

    final int id;

    ProtocolVersion(int id) {
        this.id = id;
    }

    boolean isTls12OrLater() {
        return id >= TLS12.id;
    }

    // TLS 1.3 hashes the transcript and keeps no record of it
    boolean useDigestOnly() {
        return id >= TLS13.id;
    }

    // TLS 1.2 hashes the transcript with the suite's hash and records it
    boolean useRecordedDigest() {
        return id == TLS12.id;
    }

    // TLS 1.0 and 1.1 hash the transcript with two digests
    boolean useDualDigest() {
        return id == TLS11.id || id == TLS10.id;
    }
}
