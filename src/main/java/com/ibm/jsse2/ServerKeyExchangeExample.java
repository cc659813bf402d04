/*
 * Generates fresh Diffie-Hellman and RSA key pairs and loads them into a server context whose
 * transport is an in-memory stream. It then runs the DHE producer once and dumps the bytes that
 * reached the stream.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;

/**
 * The library's start: a server context with a 2048-bit Diffie-Hellman key and an RSA key
 * produces one signed TLS 1.2 ServerKeyExchange, which is printed.
 */
final class ServerKeyExchangeExample {

    public static void main(String[] args) throws Exception {
        SecureRandom random = new SecureRandom();
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);

        ByteArrayOutputStream transport = new ByteArrayOutputStream();
        // PSS is listed first, so with the RSA key selectSignatureScheme picks
        // RSA_PSS_RSAE_SHA256; the randoms are fresh, so the signature differs on every run.
        ServerHandshakeContext shc = new ServerHandshakeContext(ProtocolVersion.TLS12,
                List.of(SignatureScheme.RSA_PSS_RSAE_SHA256, SignatureScheme.RSA_PKCS1_SHA256),
                new RandomCookie(random), new RandomCookie(random), transport);
        // Both entries must be in the list before the producer runs; without the DH key it raises
        // an ILLEGAL_PARAMETER alert.
        shc.extensions.add(new KeyExchangeExtensions.DhKeyExtension(
                (DHPublicKey) dh.generateKeyPair().getPublic()));
        KeyPair certificate = rsa.generateKeyPair();
        shc.extensions.add(new CertificateExtensions.CertificateChainExtension(
                certificate.getPublic(), certificate.getPrivate()));

        DHKeyExchange.dheProducer.produce(shc, null);

        // These bytes are the whole handshake message: type byte 12, a three-byte length, then p,
        // g, Ys, the scheme id and the signature.
        byte[] message = transport.toByteArray();
        System.out.println("ServerKeyExchange, " + message.length + " bytes:");
        System.out.println(new HexDumpEncoder().encodeBuffer(message));
    }
}
