/*
 * Checks the CryptoFactory lookups: each primitive is found by its standard name, a provider named
 * in the com.ibm.jsse2.provider property is the only one asked, and unknown providers and
 * algorithms fail in set ways. It also covers the RSA key-size helper and the EC curve and point
 * helpers.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CryptoFactoryTest {

    @Test
    void looksUpEachPrimitiveByName() throws Exception {
        // Each getter must return an object that reports the exact name asked for, so a lookup
        // that substitutes another algorithm fails here.
        assertEquals("AES/GCM/NoPadding", CryptoFactory.getCipher("AES/GCM/NoPadding").getAlgorithm());
        assertEquals("SHA256withRSA", CryptoFactory.getSignature("SHA256withRSA").getAlgorithm());
        assertEquals("AES", CryptoFactory.getKeyGenerator("AES").getAlgorithm());
        assertEquals("EC", CryptoFactory.getKeyPairGenerator("EC").getAlgorithm());
        assertEquals("DH", CryptoFactory.getKeyAgreement("DH").getAlgorithm());
        assertEquals("HmacSHA256", CryptoFactory.getMac("HmacSHA256").getAlgorithm());
        assertEquals("RSA", CryptoFactory.getKeyFactory("RSA").getAlgorithm());
        assertEquals("EC", CryptoFactory.getAlgorithmParameters("EC").getAlgorithm());
        assertEquals("SHA-256", CryptoFactory.getMessageDigest("SHA-256").getAlgorithm());
    }

    @Test
    void aSelectedProviderIsAskedForEveryLookUp() throws Exception {
        // The property is global to the JVM; the finally block clears it so that later tests run
        // with no provider selected.
        try {
            // ProviderSelection reads the property on every call, so setting it here affects the
            // very next lookup.
            System.setProperty(ProviderSelection.PROPERTY, "SunJCE");
            assertEquals("SunJCE", CryptoFactory.getCipher("AES/GCM/NoPadding").getProvider().getName());
            assertEquals("SunJCE", CryptoFactory.getMac("HmacSHA256").getProvider().getName());
            // With one provider selected, an algorithm it lacks is expected to fail and not be
            // served by another installed provider.
            assertThrows(NoSuchAlgorithmException.class, () -> CryptoFactory.getSignature("SHA256withECDSA"));
            NoSuchAlgorithmException padding = assertThrows(NoSuchAlgorithmException.class,
                    () -> CryptoFactory.getCipher("AES/CBC/NoSuchPadding"));
            // A bad padding surfaces as NoSuchAlgorithmException, with the NoSuchPaddingException
            // kept as its cause.
            assertInstanceOf(NoSuchPaddingException.class, padding.getCause());

            System.setProperty(ProviderSelection.PROPERTY, "NoSuchProvider");
            List<Executable> lookUps = List.of(
                    () -> CryptoFactory.getCipher("AES/GCM/NoPadding"),
                    () -> CryptoFactory.getSignature("SHA256withRSA"),
                    () -> CryptoFactory.getKeyGenerator("AES"),
                    () -> CryptoFactory.getKeyPairGenerator("EC"),
                    () -> CryptoFactory.getKeyAgreement("DH"),
                    () -> CryptoFactory.getMac("HmacSHA256"),
                    () -> CryptoFactory.getKeyFactory("RSA"),
                    () -> CryptoFactory.getAlgorithmParameters("EC"),
                    () -> CryptoFactory.getMessageDigest("SHA-256"));
            for (Executable lookUp : lookUps) {
                // An unknown provider makes every lookup, including getSignature, throw an
                // unchecked exception that wraps NoSuchProviderException.
                RuntimeException e = assertThrows(RuntimeException.class, lookUp);
                assertInstanceOf(NoSuchProviderException.class, e.getCause());
            }
        } finally {
            System.clearProperty(ProviderSelection.PROPERTY);
        }
    }

    @Test
    void unknownAlgorithmsFail() {
        // The two getters fail differently: getSignature throws the checked
        // NoSuchAlgorithmException itself, while getMessageDigest wraps it in a RuntimeException.
        assertThrows(NoSuchAlgorithmException.class, () -> CryptoFactory.getSignature("NoSuchSignature"));
        RuntimeException digest = assertThrows(RuntimeException.class,
                () -> CryptoFactory.getMessageDigest("NoSuchDigest"));
        assertInstanceOf(NoSuchAlgorithmException.class, digest.getCause());
    }

    @Test
    void measuresRsaKeysAndEncodesCurvesAndPoints() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // getKeySize is expected to report the modulus length in bits, here 1024.
        assertEquals(1024, CryptoFactory.getKeySize((RSAPublicKey) rsa.generateKeyPair().getPublic()));

        ECParameterSpec curve = CryptoFactory.getEcParameterSpec("secp256r1");
        assertEquals("secp256r1", CryptoFactory.getCurveName(curve));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        ECPoint point = ((ECPublicKey) ec.generateKeyPair().getPublic()).getW();
        byte[] encoded = CryptoFactory.encodeEcPoint(point, curve.getCurve());
        // 65 bytes is the uncompressed encoding on a 256-bit curve: one prefix byte plus two
        // 32-byte coordinates.
        assertEquals(65, encoded.length);
        assertEquals(point, CryptoFactory.decodeEcPoint(encoded, curve.getCurve()));
        // Encoding the decoded point again must give identical bytes, so decode and encode are
        // exact inverses on this curve.
        assertArrayEquals(encoded, CryptoFactory.encodeEcPoint(
                CryptoFactory.decodeEcPoint(encoded, curve.getCurve()), curve.getCurve()));
    }
}
