/*
 * Wraps a java.security.Signature for signing and verifying TLS handshake data, with a dual-hash
 * mode chosen by one algorithm name. In that mode, data goes into separate MD5 and SHA-1 digests
 * instead of the signature, and at sign or verify time only their 36-byte concatenation is fed to
 * the signature. Callers pick an init method, then feed data through the update methods, then call
 * sign or verify. The digestReset flag records whether the digests hold pending data, so that a
 * sign init clears them only when needed.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import jdk.internal.access.SharedSecrets;

final class TlsSignature {
    /**
     * Set only by the constructor; it routes updates, sign and verify through the two digests.
     */
    boolean dualHash = false;
    private Signature signature;
    private MessageDigest sha1Digest;
    private MessageDigest md5Digest;
    /**
     * True when both digests hold no pending data; each dual-hash update clears it, and a reset or
     * computeDualDigest sets it again.
     */
    private boolean digestReset;
    private static final String[] strings;

    // Encoded message texts; each character is XOR-ed with a repeating five-value mask.
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 100;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * The signature is created first, so an unknown name throws before any digest exists; fresh
     * digests start clear, which is why digestReset starts true.
     */
    TlsSignature(String algorithm) throws NoSuchAlgorithmException {
        this.signature = CryptoFactory.getSignature(algorithm);
        if (algorithm.equals(strings[15])) {
            this.dualHash = true;
            this.md5Digest = CryptoFactory.getMd5Digest();
            this.sha1Digest = CryptoFactory.getSha1Digest();
            this.digestReset = true;
        }
    }

    /**
     * digestReset is left as it was, so it now describes the replaced digests rather than these.
     */
    void setDigests(MessageDigest md5Digest, MessageDigest sha1Digest) {
        this.md5Digest = md5Digest;
        this.sha1Digest = sha1Digest;
    }

    /**
     * Skips the resets when the flag already says both digests are clear.
     */
    private void resetDigests() {
        if (!this.digestReset) {
            this.md5Digest.reset();
            this.sha1Digest.reset();
            this.digestReset = true;
        }
    }

    /**
     * Unlike the sign inits, this does not reset the digests. Logging needs both the global switch
     * and the category to be enabled, and the caught exception is rethrown unchanged.
     */
    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            this.signature.initVerify(publicKey);
            if (!SSLLogger.isOn) return;
            if (!SSLLogger.isOn(strings[16])) return;
            SSLLogger.finest(strings[18] + publicKey.getAlgorithm() + strings[17] + this.signature.getProvider());
            return;
        }
        catch (InvalidKeyException e) {
            throw e;
        }
    }

    /**
     * Initialises with key and parameter spec together through JDK internal shared-secrets access,
     * with no digest reset and no logging.
     */
    void initVerifyWithParams(PublicKey publicKey, AlgorithmParameterSpec params) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, publicKey, params);
    }

    /**
     * A null key is rejected before any state changes. The reset drops data left from an earlier
     * run, so the dual digest covers only data fed after this call. A ProviderException is
     * rethrown with the algorithm and provider name added and the original kept as cause.
     */
    void initSign(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(strings[13]);
        }
        if (this.dualHash) {
            this.resetDigests();
        }
        try {
            this.signature.initSign(privateKey);
            if (!SSLLogger.isOn) return;
            if (!SSLLogger.isOn(strings[8])) return;
            SSLLogger.finest(strings[7] + privateKey.getAlgorithm() + strings[10] + this.signature.getProvider());
            return;
        }
        catch (ProviderException e) {
            throw new ProviderException(strings[9] + this.signature.getAlgorithm() + strings[11] + this.signature.getProvider().getName() + strings[12], e);
        }
    }

    /**
     * Same sequence as initSign, but the given SecureRandom is passed to the signature.
     */
    void initSignWithRandom(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(strings[2]);
        }
        if (this.dualHash) {
            this.resetDigests();
        }
        try {
            this.signature.initSign(privateKey, secureRandom);
            if (!SSLLogger.isOn) return;
            if (!SSLLogger.isOn(strings[5])) return;
            SSLLogger.finest(strings[6] + privateKey.getAlgorithm() + strings[4] + this.signature.getProvider());
            return;
        }
        catch (ProviderException e) {
            throw new ProviderException(strings[0] + this.signature.getAlgorithm() + strings[3] + this.signature.getProvider().getName() + strings[1], e);
        }
    }

    /**
     * Applies the same null check and digest reset as the other sign inits, then initialises
     * through the internal access with parameters and randomness.
     */
    void initSignWithParams(PrivateKey privateKey, AlgorithmParameterSpec params, SecureRandom secureRandom) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(strings[14]);
        }
        if (this.dualHash) {
            this.resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, privateKey, params, secureRandom);
    }

    /**
     * In dual-hash mode the byte never reaches the signature; clearing the flag marks the digests
     * as holding pending data.
     */
    void updateByte(byte b) throws SignatureException {
        if (this.dualHash) {
            this.digestReset = false;
            this.md5Digest.update(b);
            this.sha1Digest.update(b);
            return;
        }
        this.signature.update(b);
    }

    void updateBytes(byte[] data) throws SignatureException {
        this.updateRange(data, 0, data.length);
    }

    /**
     * Offset and length are passed on unchecked, so bounds errors come from the digest or
     * signature.
     */
    void updateRange(byte[] data, int offset, int length) throws SignatureException {
        if (this.dualHash) {
            this.digestReset = false;
            this.md5Digest.update(data, offset, length);
            this.sha1Digest.update(data, offset, length);
            return;
        }
        this.signature.update(data, offset, length);
    }

    // 16-byte MD5 digest followed by the 20-byte SHA-1 digest
    private byte[] computeDualDigest() throws DigestException {
        // Each digest(buf, off, len) call finalises and resets its digest, hence the flag is set
        // true. Outside dual-hash mode this returns null, and sign and verify call it only in that
        // mode.
        if (this.dualHash) {
            byte[] digest = new byte[36];
            this.md5Digest.digest(digest, 0, 16);
            this.sha1Digest.digest(digest, 16, 20);
            this.digestReset = true;
            return digest;
        }
        return null;
    }

    /**
     * In dual-hash mode the 36 digest bytes are the signature's entire input, because earlier
     * updates went only to the digests. A DigestException is wrapped as a SignatureException,
     * keeping its cause.
     */
    byte[] sign() throws SignatureException {
        if (this.dualHash) {
            try {
                this.signature.update(this.computeDualDigest());
            }
            catch (GeneralSecurityException e) {
                throw (SignatureException)new SignatureException().initCause(e);
            }
        }
        return this.signature.sign();
    }

    /**
     * Mirrors sign for the digest step, then checks the whole sigBytes array.
     */
    boolean verify(byte[] sigBytes) throws SignatureException {
        if (this.dualHash) {
            try {
                this.signature.update(this.computeDualDigest());
            }
            catch (GeneralSecurityException e) {
                throw (SignatureException)new SignatureException().initCause(e);
            }
        }
        return this.signature.verify(sigBytes, 0, sigBytes.length);
    }

    /**
     * Passes the slice straight to the signature, with no dual-digest step.
     */
    boolean verifyRange(byte[] sigBytes, int offset, int length) throws SignatureException {
        return this.signature.verify(sigBytes, offset, length);
    }

    /**
     * Returns the live Signature, so changes made through it act on this object.
     */
    Signature getSignature() {
        return this.signature;
    }

    Provider getProvider() {
        return this.signature.getProvider();
    }

    void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        this.signature.setParameter(params);
    }
}
