/*
 * Holds a TLS session identifier as a byte array that callers cannot change, either generated
 * through RandomCookie from a SecureRandom or copied from supplied bytes. The constructors and
 * getBytes clone the array, so no caller shares the held bytes. Equality and hashing compare
 * contents, so two instances with the same bytes match as map keys. checkLength rejects
 * identifiers longer than MAX_LENGTH.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class SessionId {
    /**
     * Never reassigned after construction and never handed out directly; it may have zero length.
     */
    private final byte[] bytes;
    /**
     * Upper bound in bytes enforced by checkLength.
     */
    private static final int MAX_LENGTH = 32;
    private static final String[] strings;

    // Encoded message texts; each character is XOR-ed with a repeating five-value mask.
    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        // Each entry is decoded independently into the slot with the same index, and the result is
        // interned.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 10;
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
     * A zero-length id results when generate is false or no SecureRandom is given; only when both
     * hold are random bytes drawn.
     */
    SessionId(boolean generate, SecureRandom secureRandom) {
        this.bytes = generate && secureRandom != null ? new RandomCookie(secureRandom).bytes : new byte[]{};
    }

    /**
     * Cloning keeps later writes to the caller's array out of this id; a null array fails here
     * with a NullPointerException.
     */
    SessionId(byte[] sessionId) {
        this.bytes = sessionId.clone();
    }

    int length() {
        return this.bytes.length;
    }

    byte[] getBytes() {
        return this.bytes.clone();
    }

    public String toString() {
        if (this.bytes.length == 0) {
            return "";
        }
        return HexFormatter.toHexString(this.bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof SessionId) {
            SessionId sessionId = (SessionId)object;
            return Arrays.equals(this.bytes, sessionId.bytes);
        }
        return false;
    }

    /**
     * Only the held length is compared, so a 33-byte id throws and a 32-byte id passes.
     */
    void checkLength(int n) throws SSLProtocolException {
        if (this.bytes.length > MAX_LENGTH) {
            throw new SSLProtocolException(strings[1] + this.bytes.length + strings[0]);
        }
    }
}
