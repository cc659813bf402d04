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
    boolean dualHash = false;
    private Signature signature;
    private MessageDigest sha1Digest;
    private MessageDigest md5Digest;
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

    TlsSignature(String string) throws NoSuchAlgorithmException {
        this.signature = CryptoFactory.getSignature(string);
        if (string.equals(strings[15])) {
            this.dualHash = true;
            this.md5Digest = CryptoFactory.getDigestPrimary();
            this.sha1Digest = CryptoFactory.getDigestSecondary();
            this.digestReset = true;
        }
    }

    void setDigests(MessageDigest messageDigest, MessageDigest messageDigest2) {
        this.md5Digest = messageDigest;
        this.sha1Digest = messageDigest2;
    }

    private void resetDigests() {
        if (!this.digestReset) {
            this.md5Digest.reset();
            this.sha1Digest.reset();
            this.digestReset = true;
        }
    }

    void initVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            this.signature.initVerify(publicKey);
            if (!SSLLogger.isOn) return;
            if (!SSLLogger.isOn(strings[16])) return;
            SSLLogger.finest(strings[18] + publicKey.getAlgorithm() + strings[17] + this.signature.getProvider());
            return;
        }
        catch (InvalidKeyException invalidKeyException) {
            throw invalidKeyException;
        }
    }

    void initVerifyWithParams(PublicKey publicKey, AlgorithmParameterSpec algorithmParameterSpec) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, publicKey, algorithmParameterSpec);
    }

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
        catch (ProviderException providerException) {
            throw new ProviderException(strings[9] + this.signature.getAlgorithm() + strings[11] + this.signature.getProvider().getName() + strings[12], providerException);
        }
    }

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
        catch (ProviderException providerException) {
            throw new ProviderException(strings[0] + this.signature.getAlgorithm() + strings[3] + this.signature.getProvider().getName() + strings[1], providerException);
        }
    }

    void initSignWithParams(PrivateKey privateKey, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(strings[14]);
        }
        if (this.dualHash) {
            this.resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, privateKey, algorithmParameterSpec, secureRandom);
    }

    void updateByte(byte by) throws SignatureException {
        if (this.dualHash) {
            this.digestReset = false;
            this.md5Digest.update(by);
            this.sha1Digest.update(by);
            return;
        }
        this.signature.update(by);
    }

    void updateBytes(byte[] byArray) throws SignatureException {
        this.updateRange(byArray, 0, byArray.length);
    }

    void updateRange(byte[] byArray, int n, int n2) throws SignatureException {
        if (this.dualHash) {
            this.digestReset = false;
            this.md5Digest.update(byArray, n, n2);
            this.sha1Digest.update(byArray, n, n2);
            return;
        }
        this.signature.update(byArray, n, n2);
    }

    // 16-byte MD5 digest followed by the 20-byte SHA-1 digest
    private byte[] computeDualDigest() throws DigestException {
        if (this.dualHash) {
            byte[] byArray = new byte[36];
            this.md5Digest.digest(byArray, 0, 16);
            this.sha1Digest.digest(byArray, 16, 20);
            this.digestReset = true;
            return byArray;
        }
        return null;
    }

    byte[] sign() throws SignatureException {
        if (this.dualHash) {
            try {
                byte[] byArray = this.computeDualDigest();
                this.signature.update(byArray);
            }
            catch (GeneralSecurityException generalSecurityException) {
                throw (SignatureException)new SignatureException().initCause(generalSecurityException);
            }
        }
        return this.signature.sign();
    }

    boolean verify(byte[] byArray) throws SignatureException {
        if (this.dualHash) {
            try {
                byte[] byArray2 = this.computeDualDigest();
                this.signature.update(byArray2);
            }
            catch (GeneralSecurityException generalSecurityException) {
                throw (SignatureException)new SignatureException().initCause(generalSecurityException);
            }
        }
        return this.signature.verify(byArray, 0, byArray.length);
    }

    boolean verifyRange(byte[] byArray, int n, int n2) throws SignatureException {
        return this.signature.verify(byArray, n, n2);
    }

    Signature getSignature() {
        return this.signature;
    }

    Provider getProvider() {
        return this.signature.getProvider();
    }

    void setParameters(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        this.signature.setParameter(algorithmParameterSpec);
    }
}
