package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello message.
 */
final class RandomCookie {
    final byte[] bytes = new byte[32];

    RandomCookie(SecureRandom generator) {
        generator.nextBytes(bytes);
    }
}
