/*
 * Checks SessionId: random IDs of 32 bytes or empty ones, bytes copied in and out, equality and
 * hash code by content, lower-case hex from toString, and a 32-byte limit in checkLength.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;

import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class SessionIdTest {

    @Test
    void holdsRandomBytesOrNone() {
        SessionId id = new SessionId(true, new SecureRandom());
        assertEquals(32, id.length());
        // Two hex digits per byte, so 32 bytes render as 64 characters.
        assertEquals(64, id.toString().length());
        assertNotEquals(id, new SessionId(true, new SecureRandom()));

        SessionId none = new SessionId(false, new SecureRandom());
        assertEquals(0, none.length());
        assertEquals("", none.toString());
    }

    @Test
    void copiesItsBytesAndComparesByContent() {
        byte[] bytes = {0x0a, (byte) 0xff, 0x00};
        SessionId id = new SessionId(bytes);
        bytes[0] = 0;
        // Changing neither the caller's array nor the returned array alters the stored bytes, so
        // both the constructor and getBytes copy.
        id.getBytes()[1] = 0;
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x00}, id.getBytes());
        // Each byte becomes two lower-case digits and keeps its leading zero: 0x0a gives 0a, 0xff
        // gives ff, 0x00 gives 00.
        assertEquals("0aff00", id.toString());

        SessionId same = new SessionId(new byte[] {0x0a, (byte) 0xff, 0x00});
        assertEquals(id, same);
        assertEquals(id.hashCode(), same.hashCode());
        assertNotEquals(id, new SessionId(new byte[] {0x0a}));
        assertNotEquals(id, "0aff00");
    }

    @Test
    void refusesMoreThan32Bytes() {
        assertDoesNotThrow(() -> new SessionId(new byte[32]).checkLength(0));
        assertThrows(SSLProtocolException.class, () -> new SessionId(new byte[33]).checkLength(0));
    }
}
