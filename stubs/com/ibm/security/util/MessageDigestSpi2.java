/*
 * Stand-in for a platform-internal interface: a provider's message digest that can be
 * updated with the bytes of a secret key it may not export. No digest here implements it.
 */
package com.ibm.security.util;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

public interface MessageDigestSpi2 {
    void engineUpdate(SecretKey key) throws InvalidKeyException;
}
