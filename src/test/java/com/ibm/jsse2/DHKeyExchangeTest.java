/*
 * Runs the DHE ServerKeyExchange producer on a TLS 1.2 server context and feeds its bytes to the
 * consumer on a client context with the same randoms. Tests check the wire layout, the signature
 * over both randoms and the parameters, the choice of scheme and the unsigned form. They also
 * check the alerts for missing keys, unknown or unlisted schemes, altered signatures and a zero
 * public value.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DHKeyExchangeTest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<SignatureScheme> PKCS1 = List.of(SignatureScheme.RSA_PKCS1_SHA256);
    private static KeyPair dhKeys;
    private static KeyPair rsaKeys;
    private static KeyPair ecKeys;

    /**
     * Both contexts in one test use this same pair, as both sides of a handshake share the hello
     * randoms, so signatures verify.
     */
    private final RandomCookie clientRandom = new RandomCookie(RANDOM);
    private final RandomCookie serverRandom = new RandomCookie(RANDOM);

    @BeforeAll
    static void generateKeys() throws Exception {
        dhKeys = generate("DH", 2048);
        rsaKeys = generate("RSA", 2048);
        ecKeys = generate("EC", 256);
    }

    private static KeyPair generate(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /**
     * Either key pair may be null to leave out its extension; the whole transport content is
     * returned, header included.
     */
    private byte[] produce(List<SignatureScheme> schemes, KeyPair dh, KeyPair signer) throws IOException {
        ByteArrayOutputStream transport = new ByteArrayOutputStream();
        ServerHandshakeContext shc = new ServerHandshakeContext(ProtocolVersion.TLS12, schemes,
                clientRandom, serverRandom, transport);
        if (dh != null) {
            shc.extensions.add(new KeyExchangeExtensions.DhKeyExtension((DHPublicKey) dh.getPublic()));
        }
        if (signer != null) {
            shc.extensions.add(new CertificateExtensions.CertificateChainExtension(signer.getPublic(), signer.getPrivate()));
        }
        // The producer is expected to return null and deliver its message only through the
        // context's output, which reaches the transport on flush.
        assertNull(DHKeyExchange.dheProducer.produce(shc, null));
        return transport.toByteArray();
    }

    // hands the body, after type and length, to the consumer
    private void consume(byte[] message, List<SignatureScheme> schemes, PublicKey peer) throws IOException {
        ClientHandshakeContext chc = new ClientHandshakeContext(ProtocolVersion.TLS12, schemes,
                clientRandom, serverRandom, new ByteArrayOutputStream());
        if (peer != null) {
            chc.extensions.add(new CertificateExtensions.CertificateKeyEntry(peer));
        }
        // Because of the offset-4 wrap, buffer positions stay indices into the full message array.
        DHKeyExchange.dheConsumer.consume(chc, ByteBuffer.wrap(message, 4, message.length - 4));
    }

    // after a good signature the consumer asks for a key factory by a hidden name: the known stop
    private void assertAccepted(byte[] message, List<SignatureScheme> schemes, PublicKey peer) {
        assertThrows(IllegalArgumentException.class, () -> consume(message, schemes, peer));
    }

    private static void assertAlert(Alert alert, Executable run) {
        SSLException e = assertThrows(SSLException.class, run);
        // This relies on TransportContext.fatal prefixing the message with the alert name and a
        // colon.
        assertTrue(e.getMessage().startsWith(alert + ":"), e.getMessage());
    }

    // where p, g and Ys end in a message
    private static int paramsEnd(byte[] message) throws IOException {
        // Reading the three vectors leaves the position on the first byte after Ys, as an absolute
        // index into the message; in a signed message the scheme id starts there.
        ByteBuffer m = ByteBuffer.wrap(message, 4, message.length - 4);
        Record.readVector(m);
        Record.readVector(m);
        Record.readVector(m);
        return m.position();
    }

    @Test
    void producesASignedServerKeyExchangeThatTheConsumerVerifies() throws Exception {
        byte[] message = produce(PKCS1, dhKeys, rsaKeys);

        ByteBuffer m = ByteBuffer.wrap(message);
        assertEquals(12, m.get());
        // The 24-bit length counts only the body, so it must equal the array length minus the four
        // header bytes.
        assertEquals(message.length - 4, ((m.get() & 0xFF) << 16) | (m.getShort() & 0xFFFF));
        DHPublicKey dh = (DHPublicKey) dhKeys.getPublic();
        // Parameters travel without a sign byte: HexFormatter.toBytes strips BigInteger's leading
        // zero, so a 2048-bit p fills exactly 256 bytes.
        assertArrayEquals(HexFormatter.toBytes(dh.getParams().getP()), Record.readVector(m));
        assertArrayEquals(HexFormatter.toBytes(dh.getParams().getG()), Record.readVector(m));
        assertArrayEquals(HexFormatter.toBytes(dh.getY()), Record.readVector(m));
        int end = m.position();
        assertEquals(SignatureScheme.RSA_PKCS1_SHA256.id, Record.readUint16(m));
        byte[] signature = Record.readVector(m);
        assertFalse(m.hasRemaining());

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(rsaKeys.getPublic());
        verifier.update(clientRandom.bytes);
        verifier.update(serverRandom.bytes);
        // The signed data is the client random, the server random, then the bytes from index 4 to
        // end, which include each vector's length field.
        verifier.update(message, 4, end - 4);
        assertTrue(verifier.verify(signature));

        assertAccepted(message, PKCS1, rsaKeys.getPublic());
    }

    @Test
    void signsWithTheFirstLocalSchemeForTheKey() throws Exception {
        List<SignatureScheme> local = List.of(SignatureScheme.ECDSA_SECP256R1_SHA256,
                SignatureScheme.RSA_PSS_RSAE_SHA256, SignatureScheme.RSA_PKCS1_SHA256);

        byte[] rsa = produce(local, dhKeys, rsaKeys);
        // ECDSA comes first, but its key algorithm is EC, so the RSA key falls through to
        // RSA_PSS_RSAE_SHA256, whose id is the two bytes right after Ys.
        assertEquals(SignatureScheme.RSA_PSS_RSAE_SHA256.id, Record.readUint16(ByteBuffer.wrap(rsa, paramsEnd(rsa), 2)));
        assertAccepted(rsa, local, rsaKeys.getPublic());

        byte[] ec = produce(local, dhKeys, ecKeys);
        assertEquals(SignatureScheme.ECDSA_SECP256R1_SHA256.id, Record.readUint16(ByteBuffer.wrap(ec, paramsEnd(ec), 2)));
        assertAccepted(ec, local, ecKeys.getPublic());
    }

    @Test
    void withoutACertificateTheExchangeIsUnsigned() throws Exception {
        byte[] message = produce(PKCS1, dhKeys, null);
        // Without a certificate, the message ends right after Ys, with no scheme id and no
        // signature.
        assertEquals(message.length, paramsEnd(message));
        assertAccepted(message, PKCS1, null);

        // Two zero bytes past Ys sit where a scheme id would be; with no peer key, the consumer
        // must reject them.
        byte[] trailing = Arrays.copyOf(message, message.length + 2);
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consume(trailing, PKCS1, null));
    }

    @Test
    void producerFailsWithoutADhKeyOrALocalScheme() {
        // A missing DH key gives ILLEGAL_PARAMETER, while a scheme list with nothing usable for
        // the RSA key gives INTERNAL_ERROR.
        assertAlert(Alert.ILLEGAL_PARAMETER, () -> produce(PKCS1, null, rsaKeys));
        assertAlert(Alert.INTERNAL_ERROR,
                () -> produce(List.of(SignatureScheme.ECDSA_SECP256R1_SHA256), dhKeys, rsaKeys));
    }

    @Test
    void consumerRejectsBadKeysSchemesAndSignatures() throws Exception {
        byte[] message = produce(PKCS1, dhKeys, rsaKeys);
        int schemeAt = paramsEnd(message);

        byte[] unknown = message.clone();
        // Setting the high byte turns id 0x0401 into 0xFF01, which no SignatureScheme carries.
        unknown[schemeAt] = (byte) 0xFF;
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consume(unknown, PKCS1, rsaKeys.getPublic()));

        // The received scheme is valid but missing from the client's list, which holds only
        // RSA_PKCS1_SHA384, and that alone must fail.
        assertAlert(Alert.HANDSHAKE_FAILURE,
                () -> consume(message, List.of(SignatureScheme.RSA_PKCS1_SHA384), rsaKeys.getPublic()));

        byte[] changed = message.clone();
        // Flipping the lowest bit of the last signature byte keeps the layout valid but breaks
        // verification.
        changed[changed.length - 1] ^= 1;
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consume(changed, PKCS1, rsaKeys.getPublic()));

        // Ys of zero is no valid public value, signed or not
        byte[] zero = produce(PKCS1, dhKeys, null);
        int ysLength = HexFormatter.toBytes(((DHPublicKey) dhKeys.getPublic()).getY()).length;
        // In the unsigned message Ys is the final vector, so zeroing the last ysLength bytes
        // replaces its value and keeps its length field.
        Arrays.fill(zero, zero.length - ysLength, zero.length, (byte) 0);
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consume(zero, PKCS1, null));
    }
}
