/*
 * Exercises TlsSignature with keys from the installed providers. RSA and ECDSA signatures are made
 * by one instance and checked by a fresh one, and RSASSA-PSS runs with explicit parameters. A null
 * signing key must be refused. Signer and verifier feed the data through the same update helper,
 * and each instance is initialized before any update.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

class TlsSignatureTest {
    private static final byte[] DATA = {10, 20, 30, 40, 50, 60};

    private static KeyPair generate(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /**
     * Splits the input across all three update methods: byte 0 alone, bytes 1 and 2 as an array,
     * and the rest by offset and length, so data needs at least three bytes; for the six-byte DATA
     * the range is offset 3, length 3.
     */
    private static void update(TlsSignature signature, byte[] data) throws Exception {
        signature.updateByte(data[0]);
        signature.updateBytes(new byte[] {data[1], data[2]});
        signature.updateRange(data, 3, data.length - 3);
    }

    private static boolean verifies(String algorithm, KeyPair keys, byte[] data, byte[] signed) throws Exception {
        TlsSignature verifier = new TlsSignature(algorithm);
        verifier.initVerify(keys.getPublic());
        update(verifier, data);
        return verifier.verify(signed);
    }

    @Test
    void signsAndVerifies() throws Exception {
        KeyPair rsa = generate("RSA", 2048);
        TlsSignature signer = new TlsSignature("SHA256withRSA");
        signer.initSign(rsa.getPrivate());
        update(signer, DATA);
        byte[] signed = signer.sign();
        assertTrue(verifies("SHA256withRSA", rsa, DATA, signed));

        KeyPair ec = generate("EC", 256);
        signer = new TlsSignature("SHA256withECDSA");
        signer.initSignWithRandom(ec.getPrivate(), new SecureRandom());
        update(signer, DATA);
        signed = signer.sign();
        assertTrue(verifies("SHA256withECDSA", ec, DATA, signed));

        byte[] changed = DATA.clone();
        // Flipping the lowest bit turns 50 into 51, so the signature over the original DATA must
        // no longer verify.
        changed[4] ^= 1;
        assertFalse(verifies("SHA256withECDSA", ec, changed, signed));
    }

    @Test
    void signsAndVerifiesWithParameters() throws Exception {
        KeyPair rsa = generate("RSA", 2048);
        // SHA-256 digest, MGF1 over SHA-256, a 32-byte salt and trailer field 1; the verifier is
        // given the same spec.
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        TlsSignature signer = new TlsSignature("RSASSA-PSS");
        signer.initSignWithParams(rsa.getPrivate(), pss, new SecureRandom());
        update(signer, DATA);
        byte[] signed = signer.sign();

        TlsSignature verifier = new TlsSignature("RSASSA-PSS");
        verifier.initVerifyWithParams(rsa.getPublic(), pss);
        update(verifier, DATA);
        assertTrue(verifier.verify(signed));
    }

    @Test
    void refusesToSignWithoutAKey() throws Exception {
        TlsSignature signer = new TlsSignature("SHA256withRSA");
        assertThrows(InvalidKeyException.class, () -> signer.initSign(null));
        assertThrows(InvalidKeyException.class, () -> signer.initSignWithRandom(null, new SecureRandom()));
        // Each sign initializer must reject a null key with InvalidKeyException, including the one
        // whose parameters and random source are also null.
        assertThrows(InvalidKeyException.class, () -> signer.initSignWithParams(null, null, null));
    }
}
