/*
 * Maps each TLS 1.2 signature scheme to its two-byte wire id, its JCA signature algorithm, the key
 * algorithm it needs and, for RSA-PSS, fixed PSS parameters. Signing walks a preference list and
 * returns the first usable scheme with a prepared signer. Verifying builds a signer from the
 * scheme that a received id names.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The signature schemes of TLS 1.2, by their wire id.
 */
enum SignatureScheme {
    ECDSA_SECP256R1_SHA256(0x0403, "ecdsa_secp256r1_sha256", "SHA256withECDSA", "EC", null),
    ECDSA_SECP384R1_SHA384(0x0503, "ecdsa_secp384r1_sha384", "SHA384withECDSA", "EC", null),
    /**
     * The salt of 32 bytes matches the SHA-256 output size; because parameters are present, this
     * entry goes through the params-taking init calls.
     */
    RSA_PSS_RSAE_SHA256(0x0804, "rsa_pss_rsae_sha256", "RSASSA-PSS", "RSA",
            new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)),
    RSA_PKCS1_SHA256(0x0401, "rsa_pkcs1_sha256", "SHA256withRSA", "RSA", null),
    RSA_PKCS1_SHA384(0x0501, "rsa_pkcs1_sha384", "SHA384withRSA", "RSA", null);

    /**
     * Passed to AlgorithmConstraints.permits so that each scheme is checked only for use as a
     * signature.
     */
    private static final Set<CryptoPrimitive> SIGNATURE_PRIMITIVES = EnumSet.of(CryptoPrimitive.SIGNATURE);

    final int id;
    final String name;
    private final String algorithm;
    private final String keyAlgorithm;
    /**
     * Null for every entry except RSA-PSS; a non-null value switches both signing and verifying to
     * the params-taking init calls.
     */
    private final AlgorithmParameterSpec parameters;

    SignatureScheme(int id, String name, String algorithm, String keyAlgorithm,
            AlgorithmParameterSpec parameters) {
        this.id = id;
        this.name = name;
        this.algorithm = algorithm;
        this.keyAlgorithm = keyAlgorithm;
        this.parameters = parameters;
    }

    // the bytes of the scheme id in a message
    static int sizeInRecord() {
        // Fixed at 2 because the id is written as a 16-bit value ahead of the signature vector.
        return 2;
    }

    static SignatureScheme fromId(int id) {
        // Linear scan over all constants; an id that no entry carries, such as 0xFF01, returns
        // null, and callers must turn that into an error.
        for (SignatureScheme scheme : values()) {
            if (scheme.id == id) {
                return scheme;
            }
        }
        return null;
    }

    // The first of the schemes that the constraints permit and that signs with the
    // certificate's key, with a signature ready to sign; null when there is none.
    static Map.Entry<SignatureScheme, TlsSignature> selectSignatureScheme(
            AlgorithmConstraints constraints, List<SignatureScheme> schemes,
            CertificateExtensions.CertificateChainExtension certificate, ProtocolVersion version) {
        PrivateKey key = certificate.privateKey;
        for (SignatureScheme scheme : schemes) {
            // Key algorithms are compared as exact strings, so an RSA key skips both ECDSA
            // entries; with [ECDSA_SECP256R1_SHA256, RSA_PSS_RSAE_SHA256, RSA_PKCS1_SHA256], PSS
            // is chosen.
            if (!scheme.keyAlgorithm.equals(key.getAlgorithm())
                    || !constraints.permits(SIGNATURE_PRIMITIVES, scheme.algorithm, null)) {
                continue;
            }
            try {
                TlsSignature signer = new TlsSignature(scheme.algorithm);
                if (scheme.parameters == null) {
                    signer.initSign(key);
                } else {
                    signer.initSignWithParams(key, scheme.parameters, null);
                }
                return new AbstractMap.SimpleImmutableEntry<>(scheme, signer);
            } catch (GeneralSecurityException | ProviderException e) {
                // the key cannot sign with this scheme: try the next
            }
        }
        // Reached on an empty list, or when every scheme is skipped or fails to initialise.
        return null;
    }

    // a signature ready to verify with the key
    TlsSignature createSignature(PublicKey key)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Unlike selection, initialisation failures here propagate to the caller as checked
        // exceptions.
        TlsSignature signer = new TlsSignature(algorithm);
        if (parameters == null) {
            signer.initVerify(key);
        } else {
            signer.initVerifyWithParams(key, parameters);
        }
        return signer;
    }
}
