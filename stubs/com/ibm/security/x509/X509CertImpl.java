/*
 * Stand-in for a platform-internal class: the parsed X.509 certificate, handing on to the
 * JDK's sun.security.x509.X509CertImpl.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Hands each call to a JDK sun.security.x509.X509CertImpl built by toImpl, and get rewraps a
 * returned X509CertInfo in this package's wrapper while passing other values through unchanged.
 */
public class X509CertImpl {
    private final sun.security.x509.X509CertImpl impl;

    private X509CertImpl(sun.security.x509.X509CertImpl impl) {
        this.impl = impl;
    }

    public static X509CertImpl toImpl(X509Certificate certificate) throws CertificateException {
        return new X509CertImpl(sun.security.x509.X509CertImpl.toImpl(certificate));
    }

    public Object get(String name) throws CertificateParsingException {
        Object value = impl.get(name);
        if (value instanceof sun.security.x509.X509CertInfo) {
            return new X509CertInfo((sun.security.x509.X509CertInfo) value);
        }
        return value;
    }

    public int getVersion() {
        return impl.getVersion();
    }

    public BigInteger getSerialNumber() {
        return impl.getSerialNumber();
    }

    public String getSigAlgName() {
        return impl.getSigAlgName();
    }

    public X500Principal getIssuerX500Principal() {
        return impl.getIssuerX500Principal();
    }

    public Date getNotBefore() {
        return impl.getNotBefore();
    }

    public Date getNotAfter() {
        return impl.getNotAfter();
    }

    public X500Principal getSubjectX500Principal() {
        return impl.getSubjectX500Principal();
    }

    public PublicKey getPublicKey() {
        return impl.getPublicKey();
    }
}
