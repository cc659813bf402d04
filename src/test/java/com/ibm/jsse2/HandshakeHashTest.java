/*
 * Checks HandshakeHash: bytes given before and after the engine is chosen all reach the digest,
 * the pending queue flushes in a fixed order, and copy, reset and engine selection succeed only in
 * the states the tests pin down.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class HandshakeHashTest {
    private static final byte[] A = {1, 2, 3};
    private static final byte[] B = {4, 5};
    private static final byte[] C = {6};

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    void hashesTheBytesGivenBeforeAndAfterTheEngineIsChosen() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS13, ProtocolVersion.TLS12}) {
            for (CipherSuite suite : new CipherSuite[] {CipherSuite.TLS_AES_128_GCM_SHA256,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384}) {
                HandshakeHash hash = new HandshakeHash();
                hash.flushAndUpdate(A);
                // Offset 1 and length 2 select only 4 and 5 from {9, 4, 5, 9}.
                hash.flushAndUpdateRange(new byte[] {9, 4, 5, 9}, 1, 2);
                hash.selectEngine(version, suite);
                ByteBuffer direct = ByteBuffer.allocateDirect(1).put(C).flip();
                hash.flushAndUpdateBuffer(direct);
                // The direct buffer is hashed without being consumed: its position stays 0.
                assertEquals(0, direct.position());

                byte[] all = bytes(1, 2, 3, 4, 5, 6);
                // The digest follows the suite's hash, not the version, so the SHA-384 suite is
                // digested with SHA-384 under TLS 1.3 too.
                assertArrayEquals(MessageDigest.getInstance(suite.hashAlg.name).digest(all), hash.digest());
                if (version == ProtocolVersion.TLS12) {
                    // Only TLS 1.2 keeps the raw bytes, in line with
                    // ProtocolVersion.useRecordedDigest; TLS 1.3 refuses to give a transcript.
                    assertArrayEquals(all, hash.getTranscript());
                } else {
                    assertThrows(UnsupportedOperationException.class, hash::getTranscript);
                }
            }
        }
    }

    @Test
    void thePendingQueueKeepsItsOrderAndTheConsumedFlag() {
        HandshakeHash hash = new HandshakeHash();
        hash.selectEngine(ProtocolVersion.TLS12, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256);
        hash.bufferBytes(A);
        ByteBuffer buffer = ByteBuffer.wrap(bytes(9, 4, 5));
        buffer.get();
        // Queues the bytes after the position, 4 and 5, without moving the position.
        hash.bufferRemaining(buffer);
        assertEquals(1, buffer.position());
        hash.pushBytes(C);
        hash.bufferBytesCount(ByteBuffer.wrap(bytes(7, 8)), 1);
        // popBytes takes back the most recently queued entry, 7, so it never reaches the
        // transcript.
        assertArrayEquals(bytes(7), hash.popBytes());

        hash.flushOne();
        hash.flushOne();
        // pushBytes put 6 ahead of the earlier entries; after two flushOne calls, only 6 has been
        // hashed.
        assertArrayEquals(C, hash.getTranscript());
        hash.flushNext();
        assertArrayEquals(C, hash.getTranscript());
        hash.flushNext();
        // The first flushNext adds nothing and the second adds 1, 2, 3.
        assertArrayEquals(bytes(6, 1, 2, 3), hash.getTranscript());
        hash.flushOne();
        hash.flushAll();
        assertArrayEquals(bytes(6, 1, 2, 3, 4, 5), hash.getTranscript());
        hash.flushAll();
        hash.flushOne();
        // Once the queue is drained, further flushAll and flushOne calls leave the transcript
        // unchanged.
        assertArrayEquals(bytes(6, 1, 2, 3, 4, 5), hash.getTranscript());
    }

    @Test
    void copiesOnlyBeforeTheEngineIsChosenAndResets() {
        HandshakeHash hash = new HandshakeHash();
        hash.flushAndUpdate(A);
        hash.bufferBytes(B);
        // Before selectEngine, digest throws IllegalStateException.
        assertThrows(IllegalStateException.class, hash::digest);

        HandshakeHash copy = hash.copy();
        copy.selectEngine(ProtocolVersion.TLS12, CipherSuite.TLS_AES_128_GCM_SHA256);
        copy.flushAll();
        // The copy carries both the already hashed A and the still queued B.
        assertArrayEquals(bytes(1, 2, 3, 4, 5), copy.getTranscript());
        assertThrows(IllegalStateException.class, copy::copy);
        assertThrows(IllegalStateException.class,
                () -> copy.selectEngine(ProtocolVersion.TLS12, CipherSuite.TLS_AES_128_GCM_SHA256));

        copy.reset();
        copy.selectEngine(ProtocolVersion.TLS12, CipherSuite.TLS_AES_128_GCM_SHA256);
        copy.flushAll();
        // reset drops hashed and queued bytes alike and allows selectEngine again.
        assertArrayEquals(new byte[0], copy.getTranscript());

        hash.selectEngine(ProtocolVersion.TLS12, CipherSuite.TLS_AES_128_GCM_SHA256);
        // The original still holds B queued, untouched by the copy's flushAll, so its transcript
        // is only A.
        assertArrayEquals(A, hash.getTranscript());

        assertFalse(hash.isNotHelloRequest(SSLHandshake.HELLO_REQUEST.id));
        assertTrue(hash.isNotHelloRequest(SSLHandshake.SERVER_KEY_EXCHANGE.id));
    }
}
