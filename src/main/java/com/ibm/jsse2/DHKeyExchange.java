/*
 * Builds, sends, parses and checks the Diffie-Hellman ServerKeyExchange handshake message. On the
 * server, DHKeyExchangeProducer builds a DHServerKeyExchange from the DH key and the certificate
 * found among the server context's extensions, signs it when a certificate is present, and writes
 * and flushes it. On the client, DHKeyExchangeConsumer parses the bytes into a
 * DHServerKeyExchange, which validates the DH values and checks the signature. The consumer then
 * turns them into a DHPublicKey, checks it against the algorithm constraints, and stores it as a
 * KeyEntry in the client context's extensions. Both sides feed the signature the same bytes
 * through updateSignature, so the server's signature can verify on the client.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The Diffie-Hellman ServerKeyExchange message with its producer and consumer.
 */
final class DHKeyExchange {

    /**
     * Single shared instances: both classes have private constructors and keep no per-handshake
     * state, so every handshake uses these two objects.
     */
    static final HandshakeConsumer dheConsumer = new DHKeyExchangeConsumer();
    static final HandshakeProducer dheProducer = new DHKeyExchangeProducer();

    /**
     * The DiffieHellman ServerKeyExchange handshake message.
     */
    private static final class DHServerKeyExchange extends SSLHandshake.HandshakeMessage {
        // the signed params
        private final byte[] prime;
        private final byte[] generator;
        private final byte[] publicValue;

        private final boolean signed;    // signature scheme carried?
        private final SignatureScheme scheme;  // signature scheme
        private final byte[] signature;

        /**
         * Alert and log texts are looked up by fixed index throughout this class, so the order of
         * the argument list must not change.
         */
        private static final String[] strings = decode(
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "");

        // Decodes the obfuscated message texts.
        private static String[] decode(String... encoded) {
            // Each char is XORed with one of five masks chosen by its position modulo 5. Applying
            // the same loop again would restore the input. Results are interned so that equal
            // texts share one instance.
            String[] decoded = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                char[] chars = encoded[i].toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 5) {
                        case 0:
                            mask = 38;
                            break;
                        case 1:
                            mask = 117;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        default:
                            mask = 72;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ mask);
                }
                decoded[i] = new String(chars).intern();
            }
            return decoded;
        }

        /**
         * Server-side constructor. It takes p, g and Ys from the DH key extension and, when a
         * certificate entry is present, signs them together with both hello randoms. Fatal alerts
         * come back from transportContext.fatal and are thrown here, so a failure leaves no
         * half-built message.
         */
        DHServerKeyExchange(HandshakeContext hc) throws IOException {
            super(hc);

            ServerHandshakeContext shc = (ServerHandshakeContext)hc;
            KeyExchangeExtensions.DhKeyExtension keyExchange = null;
            CertificateExtensions.CertificateChainExtension certificate = null;
            // Stops scanning as soon as both extension kinds have been seen. If several of one
            // kind are present, the last one before that point wins.
            for (HelloExtension extension : shc.extensions) {
                if (extension instanceof KeyExchangeExtensions.DhKeyExtension) {
                    keyExchange = (KeyExchangeExtensions.DhKeyExtension)extension;
                    if (certificate != null) {
                        break;
                    }
                } else if (extension instanceof CertificateExtensions.CertificateChainExtension) {
                    certificate = (CertificateExtensions.CertificateChainExtension)extension;
                    if (keyExchange != null) {
                        break;
                    }
                }
            }

            // The DH values are mandatory; without them there is nothing to send, so the handshake
            // is aborted with ILLEGAL_PARAMETER.
            if (keyExchange == null) {
                throw shc.transportContext.fatal(Alert.ILLEGAL_PARAMETER,
                        strings[25]);
            }

            DHPublicKey publicKey = keyExchange.publicKey;
            DHParameterSpec params = publicKey.getParams();
            this.prime = HexFormatter.toBytes(params.getP());
            this.generator = HexFormatter.toBytes(params.getG());
            this.publicValue = HexFormatter.toBytes(publicKey.getY());

            // With no certificate, the message carries only the DH values. send and messageLength
            // both key off signature being null, so no signature bytes are written.
            if (certificate == null) {
                this.signed = false;
                this.signature = null;
                this.scheme = null;
            } else {
                // From TLS 1.2 on, the signature is prefixed by a scheme id. Earlier versions
                // carry no scheme and use the fixed algorithm that initSignature picks from the
                // key type.
                this.signed = shc.protocolVersion.isTls12OrLater();
                TlsSignature signer = null;
                if (signed) {
                    // Picks a scheme that is allowed by the constraints, supported locally and
                    // usable with this certificate's key. A null result means no match, which is
                    // an internal error on the server side.
                    Map.Entry<SignatureScheme, TlsSignature> ds = SignatureScheme.selectSignatureScheme(
                        shc.algorithmConstraints,
                        shc.localSupportedSignatureSchemes,
                        certificate,
                        shc.protocolVersion);
                    if (ds == null) {
                        throw shc.transportContext.fatal(Alert.INTERNAL_ERROR,
                            strings[27] +
                                    certificate.publicKey.getAlgorithm() + strings[26]);
                    }

                    this.scheme = ds.getKey();
                    signer = ds.getValue();
                } else {
                    this.scheme = null;
                    try {
                        // The private key is passed, so initSignature takes its initSign branch.
                        signer = initSignature(
                                certificate.publicKey.getAlgorithm(), certificate.privateKey);
                    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                        throw shc.transportContext.fatal(Alert.INTERNAL_ERROR,
                            strings[24] +
                                    certificate.publicKey.getAlgorithm(), e);
                    }
                }

                byte[] signature = null;
                try {
                    // The signed bytes must match exactly what the client rebuilds in its own
                    // updateSignature call, or verification there fails.
                    updateSignature(signer, shc.clientRandom.bytes, shc.serverRandom.bytes);
                    signature = signer.sign();
                } catch (SignatureException e) {
                    throw shc.transportContext.fatal(Alert.INTERNAL_ERROR,
                        strings[28] + certificate.publicKey.getAlgorithm(), e);
                }

                this.signature = signature;
            }
        }

        /**
         * Client-side constructor. It parses p, g and Ys, validates them as a DH public key, then
         * reads and verifies the optional scheme id and signature. Any malformed, unsupported or
         * badly signed input ends the handshake through a fatal alert.
         */
        DHServerKeyExchange(HandshakeContext hc,
                ByteBuffer m) throws IOException {
            super(hc);

            ClientHandshakeContext chc = (ClientHandshakeContext)hc;
            // The wire order is p, g, Ys, each a vector with a 2-byte length, matching the order
            // in which send writes them.
            this.prime = Record.readVector(m);
            this.generator = Record.readVector(m);
            this.publicValue = Record.readVector(m);

            try {
                // Signum 1 reads each byte array as an unsigned magnitude. For example, a prime
                // starting with byte 0x80 stays positive instead of becoming negative.
                DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(1, publicValue),
                        new BigInteger(1, prime), new BigInteger(1, generator));
                KeyUtil.validate(spec);
            } catch (InvalidKeyException e) {
                throw chc.transportContext.fatal(Alert.HANDSHAKE_FAILURE,
                        strings[20], e);
            }

            CertificateExtensions.CertificateKeyEntry keyEntry = null;
            // The certificate key entry must already be in the client context; its presence is
            // what decides whether a signature is expected.
            for (ServerHelloExtension extension : chc.extensions) {
                if (extension instanceof CertificateExtensions.CertificateKeyEntry) {
                    keyEntry = (CertificateExtensions.CertificateKeyEntry)extension;
                    break;
                }
            }

            // An unauthenticated server key exchange must end right after Ys. Trailing bytes would
            // be an unverifiable signature, so they are rejected rather than ignored.
            if (keyEntry == null) {
                // without a key entry no signed data may follow
                if (m.hasRemaining()) {
                    throw chc.transportContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[22]);
                }

                this.scheme = null;
                this.signature = null;
                this.signed = false;

                return;
            }

            // The TLS version here must agree with the server's choice, because it decides whether
            // a 2-byte scheme id precedes the signature.
            this.signed = chc.protocolVersion.isTls12OrLater();
            TlsSignature signer = null;
            if (signed) {
                // An id that SignatureScheme does not know maps to null and aborts the handshake.
                // A known id is still refused below unless this side offered it.
                int schemeId = Record.readUint16(m);
                this.scheme = SignatureScheme.fromId(schemeId);
                if (scheme == null) {
                    throw chc.transportContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[14] +
                            schemeId + strings[23]);
                }

                // Is it a local supported signature algorithm?
                if (!chc.localSupportedSignatureSchemes.contains(scheme)) {
                    throw chc.transportContext.fatal(Alert.HANDSHAKE_FAILURE,
                            strings[21] +
                                    scheme.name + strings[16]);
                }
            } else {
                this.scheme = null;
            }

            // The signature vector is read before the verifier is built, so a truncated message
            // fails while reading, not during verification.
            this.signature = Record.readVector(m);

            // TLS 1.2 and later verify with the scheme the server named. Earlier versions derive
            // the algorithm from the certificate key, passing the public key so that initSignature
            // takes its initVerify branch.
            if (signed) {
                try {
                    signer = scheme.createSignature(keyEntry.publicKey);
                } catch (NoSuchAlgorithmException | InvalidKeyException |
                        InvalidAlgorithmParameterException e) {
                    throw chc.transportContext.fatal(Alert.INTERNAL_ERROR,
                        strings[15] + scheme.name, e);
                }
            } else {
                try {
                    signer = initSignature(
                            keyEntry.publicKey.getAlgorithm(), keyEntry.publicKey);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw chc.transportContext.fatal(Alert.INTERNAL_ERROR,
                        strings[19] +
                                keyEntry.publicKey.getAlgorithm(), e);
                }
            }

            try {
                updateSignature(signer, chc.clientRandom.bytes, chc.serverRandom.bytes);

                // A false result and a SignatureException both end in HANDSHAKE_FAILURE, but with
                // different message texts.
                if (!signer.verify(signature)) {
                    throw chc.transportContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[18]);
                }
            } catch (SignatureException e) {
                throw chc.transportContext.fatal(Alert.HANDSHAKE_FAILURE,
                        strings[17], e);
            }
        }

        @Override
        public SSLHandshake handshakeType() {
            return SSLHandshake.SERVER_KEY_EXCHANGE;
        }

        /**
         * The length is counted the same way send writes the message. The 6 is three 2-byte length
         * prefixes for p, g and Ys. The signature adds 2 for its own length prefix, plus
         * sizeInRecord for the scheme id when signed.
         */
        @Override
        public int messageLength() {
            int signatureLength = 0;
            if (signature != null) {
                signatureLength = 2 + signature.length;
                if (signed) {
                    signatureLength += SignatureScheme.sizeInRecord();
                }
            }

            // For example, a 256-byte p, a 1-byte g, a 256-byte Ys and no signature give 6 + 256 +
            // 1 + 256 = 519.
            return 6 + prime.length +
                       generator.length +
                       publicValue.length +
                       signatureLength;
        }

        @Override
        public void send(HandshakeOutStream s) throws IOException {
            // The order and 2-byte length prefixes here must match the client constructor's reads
            // and the bytes covered by updateSignature.
            s.putBytes16(prime);
            s.putBytes16(generator);
            s.putBytes16(publicValue);

            // map null signature to no signature
            if (signature != null) {
                // A scheme id is written only when signed. Unsigned messages with a signature
                // carry just the signature vector, as older protocol versions expect.
                if (signed) {
                    s.putInt16(scheme.id);
                }
                s.putBytes16(signature);
            }
        }

        @Override
        public String toString() {
            // Three layouts are used: no signature, signature with a scheme (TLS 1.2 and later),
            // and signature without a scheme. Each field is hex-dumped before being placed into
            // the format.
            if (signature == null) {
                MessageFormat messageFormat = new MessageFormat(
                        strings[4],
                        Locale.ENGLISH);
                HexDumpEncoder hexEncoder = new HexDumpEncoder();
                Object[] messageFields = {
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(prime), strings[3]),
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(generator), strings[5]),
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(publicValue), strings[10])
                };

                return messageFormat.format(messageFields);
            }

            if (signed) {
                MessageFormat messageFormat = new MessageFormat(
                        strings[6],
                        Locale.ENGLISH);
                HexDumpEncoder hexEncoder = new HexDumpEncoder();
                Object[] messageFields = {
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(prime), strings[7]),
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(generator), strings[9]),
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(publicValue), strings[11]),
                    scheme.name,
                    HexFormatter.formatHex(hexEncoder.encodeBuffer(signature), strings[0])
                };

                return messageFormat.format(messageFields);
            }
            
            MessageFormat messageFormat = new MessageFormat(
                    strings[8],
                    Locale.ENGLISH);
            HexDumpEncoder hexEncoder = new HexDumpEncoder();
            Object[] messageFields = {
                HexFormatter.formatHex(hexEncoder.encodeBuffer(prime), strings[1]),
                HexFormatter.formatHex(hexEncoder.encodeBuffer(generator), strings[2]),
                HexFormatter.formatHex(hexEncoder.encodeBuffer(publicValue), strings[12]),
                HexFormatter.formatHex(hexEncoder.encodeBuffer(signature), strings[13])
            };

            return messageFormat.format(messageFields);
        }

        /**
         * Two key algorithm names are recognised, each paired with a fixed signature algorithm;
         * any other name raises NoSuchAlgorithmException, which callers turn into an
         * INTERNAL_ERROR alert. The key's type chooses the mode: a public key sets up verification
         * on the client, and anything else is cast to PrivateKey and sets up signing on the
         * server.
         */
        private static TlsSignature initSignature(String keyAlgorithm,
                Key key) throws NoSuchAlgorithmException, InvalidKeyException {
            TlsSignature signer = null;
            if (keyAlgorithm.equals(strings[33])) {
                signer = new TlsSignature(strings[29]);
            } else if (keyAlgorithm.equals(strings[37])) {
                signer = new TlsSignature(strings[38]);
            } else {
                throw new NoSuchAlgorithmException(
                        strings[30] + keyAlgorithm);
            }

            if (signer != null) {
                if (key instanceof PublicKey) {
                    signer.initVerify((PublicKey)key);
                    // Logging is checked twice, first the global switch and then the named
                    // category, so nothing is built when logging is off.
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[39])) {
                        SSLLogger.fine(strings[31] +
                                signer + strings[34] + signer.getProvider());
                    }
                } else {
                    signer.initSign((PrivateKey)key);
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[32])) {
                        SSLLogger.fine(strings[35] +
                                signer + strings[36] + signer.getProvider());
                    }
                }
            }

            return signer;
        }

        /**
         * Feeds the signature with client random, server random, then p, g and Ys, each preceded
         * by its length as 2 big-endian bytes. This is the same layout that send puts on the wire.
         */
        private void updateSignature(TlsSignature sig,
                byte[] clntNonce, byte[] svrNonce) throws SignatureException {
            sig.updateBytes(clntNonce);
            sig.updateBytes(svrNonce);
            // The high byte comes first; for a 256-byte prime this gives 0x01 then 0x00. Lengths
            // above 65535 would lose their upper bits here, as they would in the 2-byte wire
            // prefix.
            sig.updateByte((byte) (prime.length >> 8));
            sig.updateByte((byte) (prime.length & 0x0ff));
            sig.updateBytes(prime);
            sig.updateByte((byte) (generator.length >> 8));
            sig.updateByte((byte) (generator.length & 0x0ff));
            sig.updateBytes(generator);
            sig.updateByte((byte) (publicValue.length >> 8));
            sig.updateByte((byte) (publicValue.length & 0x0ff));
            sig.updateBytes(publicValue);
        }
    }
    
    /**
     * Parse the Diffie-Hellman ServerKeyExchange handshake message.
     */
    static final
            class DHKeyExchangeConsumer implements HandshakeConsumer {
        private static final String[] strings = decode(
                "", "", "", "", "");

        // Decodes the obfuscated message texts.
        private static String[] decode(String... encoded) {
            String[] decoded = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                char[] chars = encoded[i].toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 5) {
                        case 0:
                            mask = 25;
                            break;
                        case 1:
                            mask = 119;
                            break;
                        case 2:
                            mask = 20;
                            break;
                        case 3:
                            mask = 6;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ mask);
                }
                decoded[i] = new String(chars).intern();
            }
            return decoded;
        }

        private DHKeyExchangeConsumer() {
        }

        @Override
        public void consume(HandshakeInput hi,
                ByteBuffer m) throws IOException {
            ClientHandshakeContext chc = (ClientHandshakeContext)hi;
            // Parsing also validates the DH values and checks the signature, so by the next line
            // the message has been accepted.
            DHServerKeyExchange dhsk = new DHServerKeyExchange(chc, m);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
                SSLLogger.fine(strings[1], dhsk);
            }

            // get the DH ephemeral public key
            DHPublicKey dhePublicKey = null;
            try {
                // The key is rebuilt from the stored byte arrays, again as unsigned magnitudes, so
                // it matches the values that were validated and verified.
                DHPublicKeySpec spec = new DHPublicKeySpec(
                    new BigInteger(1, dhsk.publicValue),
                    new BigInteger(1, dhsk.prime),
                    new BigInteger(1, dhsk.generator));
                // The key factory is chosen by the prime's bit length; for example, a 256-byte
                // prime with its top bit set gives 2048. Any factory or key-spec failure becomes
                // INSUFFICIENT_SECURITY.
                dhePublicKey = (DHPublicKey)CryptoFactory.getKeyFactoryForSize(
                        strings[0], spec.getP().bitLength()).generatePublic(spec);
            } catch (GeneralSecurityException gse) {
                throw chc.transportContext.fatal(Alert.INSUFFICIENT_SECURITY,
                        strings[4], gse);
            }

            EnumSet<CryptoPrimitive> primitives =
                    EnumSet.of(CryptoPrimitive.KEY_AGREEMENT);
            // Checked only for KEY_AGREEMENT. A key whose size or parameters are disallowed stops
            // the handshake before any shared secret is computed.
            if (!chc.algorithmConstraints.permits(primitives,
                    dhePublicKey)) {
                throw chc.transportContext.fatal(
                        Alert.INSUFFICIENT_SECURITY,
                        strings[3]);
            }

            // create the credentials
            SupportedGroupsExtension.NamedGroup namedGroup =
                    SupportedGroupsExtension.NamedGroup.getNamedGroup(
                    dhePublicKey.getParams());
            // getNamedGroup is given the DH parameters. The resulting KeyEntry is left in the
            // client context's extensions, where later handshake steps can find the server's
            // ephemeral key.
            chc.extensions.add(
                new KeyExchangeExtensions.KeyEntry(dhePublicKey, namedGroup));
        }
    }

    /**
     * Produce the Diffie-Hellman ServerKeyExchange handshake message.
     */
    static final
            class DHKeyExchangeProducer implements HandshakeProducer {
        private static final String[] strings = decode(
                "", "");

        // Decodes the obfuscated message texts.
        private static String[] decode(String... encoded) {
            String[] decoded = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                char[] chars = encoded[i].toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 5) {
                        case 0:
                            mask = 18;
                            break;
                        case 1:
                            mask = 81;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 72;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ mask);
                }
                decoded[i] = new String(chars).intern();
            }
            return decoded;
        }

        private DHKeyExchangeProducer() {
        }
    
        @Override
        public byte[] produce(HandshakeInput hi,
                                     SSLHandshake.HandshakeMessage message) throws IOException {
            ServerHandshakeContext shc = (ServerHandshakeContext)hi;
            // Building the message does the signing. Fatal alerts raised there propagate before
            // anything is written.
            DHServerKeyExchange dhsk = new DHServerKeyExchange(shc);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                SSLLogger.fine(strings[1], dhsk);
            }
            
            // send it out
            dhsk.write(shc.handshakeOutput);
            // The message is written and flushed at once. The method then returns null instead of
            // returning the bytes, since the message has already been sent.
            shc.handshakeOutput.flush();
    
            return null;
        }
    }
}
