/*
 * Keeps a running hash of handshake messages whose algorithm is chosen only once the protocol
 * version and cipher suite are known. Until selectEngine runs, bytes fed to the engine are held in
 * a BufferingHash; selectEngine swaps in one of four engines and replays those bytes into it.
 * Messages can also wait in a separate pending queue: the flush methods move them into the engine
 * in queue order, and the consumed flag links flushOne to the next flushNext or flushAll. The
 * TLS-specific results come from the selected engine through casts, so each of them needs a
 * matching engine.
 */
package com.ibm.jsse2;

import com.ibm.security.util.MessageDigestSpi2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.SecretKey;

final class HandshakeHash {

    private static final String SELECT_FAILURE = decode("", 84, 124, 40, 56, 109);

    private static final String COPY_FAILURE = decode("", 84, 124, 40, 56, 109);

    /**
     * Starts as a BufferingHash and is replaced once by selectEngine; reset puts a fresh
     * BufferingHash back.
     */
    private DigestEngine engine = new BufferingHash();

    /**
     * Queue of private copies of handshake messages that have not yet reached the engine; the
     * flush methods feed them from the head.
     */
    private LinkedList<byte[]> pending = new LinkedList<byte[]>();

    /**
     * Set after flushOne feeds a message, so that the next flushNext only clears it instead of
     * feeding another message.
     */
    private boolean consumed = false;

    // Reverses the XOR masking applied to the embedded strings.
    private static String decode(String s, int... key) {
        // Each char is XORed with the key entry at its index modulo the key length, so with a
        // five-entry key index 6 uses key[1]; interning returns the shared String instance.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Precondition: no engine has been chosen since construction or the last reset, otherwise
     * IllegalStateException. The version checks run in a fixed order, so a version answering true
     * to more than one query gets the first matching engine.
     */
    void selectEngine(ProtocolVersion protocolVersion, CipherSuite cipherSuite) {
        if (!(engine instanceof BufferingHash)) {
            throw new IllegalStateException(SELECT_FAILURE);
        }

        BufferingHash buffered = (BufferingHash) engine;
        if (protocolVersion.useDigestOnly()) {
            engine = new DigestWrapper(cipherSuite);
        } else if (protocolVersion.useRecordedDigest()) {
            engine = new RecordingDigest(cipherSuite);
        } else if (protocolVersion.useDualDigest()) {
            engine = new DualDigest(cipherSuite);
        } else {
            engine = new TlsFinishedDigest(cipherSuite);
        }

        // Replay everything buffered before the engine was chosen.
        byte[] handshakeMsgs = buffered.buffer.toByteArray();
        // Only the bytes already given to the buffering engine are replayed; messages still in the
        // pending queue stay there until a flush.
        if (handshakeMsgs.length != 0) {
            engine.update(handshakeMsgs, 0, handshakeMsgs.length);
        }
    }

    /**
     * Works only before selectEngine, because only the buffering engine can be duplicated;
     * afterwards it throws IllegalStateException.
     */
    HandshakeHash copy() {

        if (engine instanceof BufferingHash) {
            HandshakeHash cp = new HandshakeHash();
            cp.engine = ((BufferingHash)engine).copy();

            // The new list holds the same byte arrays as this one, so both objects share the
            // queued copies.
            cp.pending = new LinkedList<byte[]>(this.pending);
            cp.consumed = this.consumed;
            return cp;
        }

        throw new IllegalStateException(COPY_FAILURE);
    }


    /**
     * Copying the array means later changes by the caller do not affect what is hashed.
     */
    void bufferBytes(byte[] bytes) {
        pending.add(Arrays.copyOf(bytes, bytes.length));
    }


    /**
     * Copies count bytes from the current position without moving it. For a heap buffer at
     * position 5 with arrayOffset 3 and count 10, the copy spans backing indices 8 up to 18.
     */
    void bufferBytesCount(ByteBuffer bb, int count) {
        if (bb.hasArray()) {
            int offset = bb.position() + bb.arrayOffset();
            pending
                .add(Arrays.copyOfRange(bb.array(), offset, offset + count));
        } else {
            // For a buffer with no accessible array the bytes are read with get and the position
            // is put back, so the caller still sees the data as unread.
            int backPos = bb.position();
            byte[] bytes = new byte[count];

            bb.get(bytes);
            bb.position(backPos);

            pending.add(Arrays.copyOf(bytes, bytes.length));
        }
    }


    /**
     * Queues everything between position and limit, leaving the position unchanged.
     */
    void bufferRemaining(ByteBuffer bb) {
        bufferBytesCount(bb, bb.remaining());
    }


    /**
     * push adds at the head of the list, so this message is fed before every message already
     * queued.
     */
    void pushBytes(byte[] bytes) {
        pending.push(Arrays.copyOf(bytes, bytes.length));
    }


    /**
     * removeLast takes the tail, which is the most recently queued message; it throws
     * NoSuchElementException when the queue is empty.
     */
    byte[] popBytes() {
        return pending.removeLast();
    }

    /**
     * Queued messages go to the engine first, so they precede these bytes in the hash.
     */
    void flushAndUpdate(byte[] bytes) {
        flushAll();
        engine.update(bytes, 0, bytes.length);
    }

    void flushAndUpdateRange(byte[] bytes, int offset, int length) {
        flushAll();
        engine.update(bytes, offset, length);
    }

    /**
     * Hashes position through limit after flushing the queue; neither branch changes the buffer
     * position.
     */
    void flushAndUpdateBuffer(ByteBuffer bb) {
        flushAll();
        if (bb.hasArray()) {
            engine.update(bb.array(),
                        bb.position() + bb.arrayOffset(),
                        bb.remaining());
        } else {
            // The position is restored after get, so the caller's view of the buffer stays
            // unchanged.
            int backPos = bb.position();
            byte[] bytes = new byte[bb.remaining()];

            bb.get(bytes);
            bb.position(backPos);

            engine.update(bytes, 0, bytes.length);
        }
    }

    /**
     * Feeds at most one queued message and then does nothing more until flushNext or flushAll
     * clears the flag. With pending [A, B], flushOne hashes A; the next flushNext only clears the
     * flag, and the one after that hashes B.
     */
    void flushOne() {
        if (consumed) {
            return;
        }

        if (pending.size() != 0) {
            byte[] handshakeMsg = pending.remove();

            engine.update(handshakeMsg, 0, handshakeMsg.length);
            consumed = true;
        }
    }

    /**
     * Either clears the flag set by flushOne without hashing anything, or hashes the head message
     * if one is queued.
     */
    void flushNext() {
        if (consumed) {
            consumed = false;
            return;
        }

        if (pending.size() != 0) {
            byte[] handshakeMsg = pending.remove();
            engine.update(handshakeMsg, 0, handshakeMsg.length);
        }
    }

    /**
     * Empties the queue into the engine in order, then clears the flag so the next flushNext feeds
     * a message again.
     */
    void flushAll() {
        while (pending.size() != 0) {
            byte[] handshakeMsg = pending.remove();
            engine.update(handshakeMsg, 0, handshakeMsg.length);
        }

        consumed = false;
    }

    /**
     * Throws IllegalStateException while the buffering engine is still in place.
     */
    byte[] digest() {
        return engine.digest();
    }

    /**
     * Drops the engine, the queue and the flag, so selectEngine can be called again.
     */
    void reset() {
        engine = new BufferingHash();
        pending = new LinkedList<byte[]>();
        consumed = false;
    }

    /**
     * What comes back depends on the engine: the buffering engines return their bytes, and
     * DigestWrapper always throws UnsupportedOperationException.
     */
    byte[] getTranscript() {
        return engine.getTranscript();
    }

    /**
     * Needs a DualDigest engine; with any other engine the cast throws ClassCastException.
     */
    byte[] finishFor(String type) {
        return ((DualDigest)engine).finishFor(type);
    }

    /**
     * Needs a TlsFinishedDigest engine; with any other engine the cast throws ClassCastException.
     */
    byte[] computeFinished(String tlsLabel, SecretKey masterSecret) {
        return ((TlsFinishedDigest)engine).computeFinished(
                                                    tlsLabel, masterSecret);
    }

    byte[] computeMac(boolean clientMode, SecretKey masterSecret) {
        return ((TlsFinishedDigest)engine).computeMac(clientMode, masterSecret);
    }

    /**
     * Compares the type byte with the id of SSLHandshake.HELLO_REQUEST.
     */
    public boolean isNotHelloRequest(byte handshakeTypeValue) {
        return handshakeTypeValue != SSLHandshake.HELLO_REQUEST.id;
    }

    /**
     * Shared contract: update appends bytes, digest returns the hash of everything so far, and
     * getTranscript returns the raw bytes if the engine keeps them.
     */
    interface DigestEngine {
        void update(byte[] bytes, int offset, int length);

        byte[] digest();

        byte[] getTranscript();
    }

    /**
     * Used when the MessageDigest cannot be cloned: it keeps every byte and hashes the whole
     * buffer on each call to digest.
     */
    static final class BufferingDigest implements DigestEngine {

        private final MessageDigest digest;

        private final ByteArrayOutputStream buffer =
                                            new ByteArrayOutputStream();

        BufferingDigest(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void update(byte[] bytes, int offset, int length) {
            buffer.write(bytes, offset, length);
        }

        /**
         * reset before hashing throws away any leftover state, so repeated calls return the hash
         * of everything written so far.
         */
        @Override
        public byte[] digest() {
            byte[] msgs = buffer.toByteArray();
            digest.reset();
            return digest.digest(msgs);
        }

        @Override
        public byte[] getTranscript() {
            return buffer.toByteArray();
        }
    }

    /**
     * Feeds bytes straight into a cloneable MessageDigest and keeps no transcript.
     */
    static final class CloneableDigest implements DigestEngine {

        private static final String NO_TRANSCRIPT = decode("", 82, 45, 90, 24, 26);

        private final MessageDigest digest;

        CloneableDigest(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void update(byte[] bytes, int offset, int length) {
            digest.update(bytes, offset, length);
        }

        /**
         * Finishing a clone keeps the running state intact, so further updates and digests can
         * follow; if cloning fails the result is an empty array.
         */
        @Override
        public byte[] digest() {
            try {
                return ((MessageDigest) digest.clone()).digest();
            } catch (CloneNotSupportedException cnse) {
            }
            return new byte[0];
        }

        @Override
        public byte[] getTranscript() {
            throw new UnsupportedOperationException(NO_TRANSCRIPT);
        }
    }

    /**
     * Hashes with the cipher suite's hash algorithm through a cloneable or buffering engine and
     * never gives out a transcript.
     */
    static final class DigestWrapper implements DigestEngine {

        private static final String NO_TRANSCRIPT = decode("", 31, 25, 112, 22, 7);

        private final DigestEngine engine;

        /**
         * The digest's Cloneable marker decides between running state (CloneableDigest) and a full
         * byte buffer (BufferingDigest).
         */
        DigestWrapper(CipherSuite cipherSuite) {
            MessageDigest digest =
                CryptoFactory.getMessageDigest(cipherSuite.hashAlg.name);
            if (digest instanceof Cloneable) {
                engine = new CloneableDigest(digest);
            } else {
                engine = new BufferingDigest(digest);
            }
        }

        @Override
        public void update(byte[] bytes, int offset, int length) {
            engine.update(bytes, offset, length);
        }

        @Override
        public byte[] digest() {
            return engine.digest();
        }

        @Override
        public byte[] getTranscript() {
            throw new UnsupportedOperationException(NO_TRANSCRIPT);
        }
    }

    /**
     * Like DigestWrapper but always able to return the transcript, either from its own recorder or
     * from the buffering engine's buffer.
     */
    static final class RecordingDigest implements DigestEngine {

        private final DigestEngine engine;

        private final ByteArrayOutputStream recorder;

        /**
         * The recorder exists only when the engine keeps no bytes itself; a BufferingDigest
         * already holds the transcript, so no second copy is made.
         */
        RecordingDigest(CipherSuite cipherSuite) {
            MessageDigest digest =
                CryptoFactory.getMessageDigest(cipherSuite.hashAlg.name);
            if (digest instanceof Cloneable) {
                engine = new CloneableDigest(digest);
                recorder = new ByteArrayOutputStream();
            } else {
                engine = new BufferingDigest(digest);
                recorder = null;
            }
        }

        @Override
        public void update(byte[] bytes, int offset, int length) {
            engine.update(bytes, offset, length);
            if (recorder != null) {
                recorder.write(bytes, offset, length);
            }
        }

        @Override
        public byte[] digest() {
            return engine.digest();
        }

        /**
         * When recorder is null the engine is a BufferingDigest, so its getTranscript returns
         * bytes instead of throwing.
         */
        @Override
        public byte[] getTranscript() {
            if (recorder != null) {
                return recorder.toByteArray();
            } else {
                return engine.getTranscript();
            }
        }
    }

    /**
     * Runs two fixed hash algorithms side by side over the same bytes; digest joins their outputs.
     */
    static final class DualDigest implements DigestEngine {

        private static final String SECOND_ALGORITHM = decode("", 95, 100, 69, 48, 38);

        private static final String FIRST_ALGORITHM = decode("", 95, 100, 69, 48, 38);

        private static final String COMBINED_TYPE = decode("", 95, 100, 69, 48, 38);

        private final DigestEngine firstEngine;

        private final DigestEngine secondEngine;

        private final ByteArrayOutputStream recorder;

        /**
         * recorder stays null when either engine is a BufferingDigest, since that engine already
         * holds the bytes.
         */
        DualDigest(CipherSuite cipherSuite) {
            MessageDigest firstDigest =
                CryptoFactory.getMessageDigest(FIRST_ALGORITHM);
            MessageDigest secondDigest =
                CryptoFactory.getMessageDigest(SECOND_ALGORITHM);

            boolean unbuffered = false;
            if (firstDigest instanceof Cloneable) {
                firstEngine = new CloneableDigest(firstDigest);
            } else {
                unbuffered = true;
                firstEngine = new BufferingDigest(firstDigest);
            }
            if (secondDigest instanceof Cloneable) {
                secondEngine = new CloneableDigest(secondDigest);
            } else {
                unbuffered = true;
                secondEngine = new BufferingDigest(secondDigest);
            }

            if (unbuffered) {
                recorder = null;
            } else {
                recorder = new ByteArrayOutputStream();
            }
        }

        @Override
        public void update(byte[] bytes, int offset, int length) {
            firstEngine.update(bytes, offset, length);
            secondEngine.update(bytes, offset, length);
            if (recorder != null) {
                recorder.write(bytes, offset, length);
            }
        }

        /**
         * Takes the first 16 bytes of the first hash and the first 20 of the second, giving 36
         * bytes; a shorter hash output makes arraycopy throw IndexOutOfBoundsException.
         */
        @Override
        public byte[] digest() {
            byte[] bytes = new byte[16 + 20];
            System.arraycopy(firstEngine.digest(), 0, bytes, 0, 16);
            System.arraycopy(secondEngine.digest(), 0, bytes, 16, 20);
            return bytes;
        }

        /**
         * The combined 36-byte value is returned only when type matches COMBINED_TYPE, ignoring
         * case; any other type gets the second hash alone.
         */
        byte[] finishFor(String type) {
            byte[] finished;
            if (COMBINED_TYPE.equalsIgnoreCase(type)) {
                finished = digest();
            } else {
                finished = secondEngine.digest();
            }

            return finished;
        }

        /**
         * With no recorder at least one engine buffers, and the first is checked first; if it does
         * not buffer, the second must.
         */
        @Override
        public byte[] getTranscript() {
            if (recorder != null) {
                return recorder.toByteArray();
            } else if (firstEngine instanceof BufferingDigest) {
                return firstEngine.getTranscript();
            } else {
                return secondEngine.getTranscript();
            }
        }
    }

    // Computes keyed digests over the handshake with fixed inner and outer pads.
    static final class TlsFinishedDigest implements DigestEngine {

        private static final String FIRST_FALLBACK_ALGORITHM = decode("", 98, 27, 97, 44, 82);

        private static final String FIRST_CLONE_FAILURE = decode("", 98, 27, 97, 44, 82);

        private static final String SECOND_CLONE_FAILURE = decode("", 98, 27, 97, 44, 82);

        private static final String SECOND_FALLBACK_ALGORITHM = decode("", 98, 27, 97, 44, 82);

        private static final String SECOND_ALGORITHM = decode("", 98, 27, 97, 44, 82);

        private static final String FIRST_ALGORITHM = decode("", 98, 27, 97, 44, 82);

        private static final String COMBINED_LABEL = decode("", 98, 27, 97, 44, 82);

        private static final String ENCODED_KEY_FORMAT = decode("", 98, 27, 97, 44, 82);

        private static final String KEY_UPDATE_FAILURE = decode("", 98, 27, 97, 44, 82);

        private static final String UNSUPPORTED_DIGEST = decode("", 98, 27, 97, 44, 82);

        /**
         * Each pad is a run of one repeated byte: 48 bytes for the first digest and 40 for the
         * second, all 0x36 for the inner pads and all 0x5c for the outer pads.
         */
        static final byte[] firstInnerPad = padding(0x36, 48);

        static final byte[] firstOuterPad = padding(0x5c, 48);

        static final byte[] secondInnerPad = padding(0x36, 40);

        static final byte[] secondOuterPad = padding(0x5c, 40);

        private static final byte[] clientLabel = {};
        private static final byte[] serverLabel = {};

        /**
         * Both digests are created when the object is built, so they exist before the constructor
         * chooses how to wrap them.
         */
        private final MessageDigest firstDigest =
                        CryptoFactory.getMessageDigest(FIRST_ALGORITHM);
        private final MessageDigest secondDigest =
                        CryptoFactory.getMessageDigest(SECOND_ALGORITHM);

        private final DigestEngine firstEngine;

        private final DigestEngine secondEngine;

        // Kept only when both digests can be cloned.
        private final ByteArrayOutputStream recorder;

        /**
         * The cipher suite is not used; the two algorithms are fixed by constants.
         */
        TlsFinishedDigest(CipherSuite cipherSuite) {

            boolean unbuffered = false;
            if (firstDigest instanceof Cloneable) {
                firstEngine = new CloneableDigest(firstDigest);
            } else {
                unbuffered = true;
                firstEngine = new BufferingDigest(firstDigest);
            }
            if (secondDigest instanceof Cloneable) {
                secondEngine = new CloneableDigest(secondDigest);
            } else {
                unbuffered = true;
                secondEngine = new BufferingDigest(secondDigest);
            }

            if (unbuffered) {
                recorder = null;
            } else {
                recorder = new ByteArrayOutputStream();
            }
        }

        @Override
        public void update(byte[] bytes, int offset, int length) {
            firstEngine.update(bytes, offset, length);
            secondEngine.update(bytes, offset, length);
            
            if (recorder != null) {
                recorder.write(bytes, offset, length);
            }
        }

        @Override
        public byte[] digest() {
            byte[] bytes = new byte[16 + 20];
            System.arraycopy(firstEngine.digest(), 0, bytes, 0, 16);
            System.arraycopy(secondEngine.digest(), 0, bytes, 16, 20);
            return bytes;
        }

        @Override
        public byte[] getTranscript() {
            if (recorder != null) {
                return recorder.toByteArray();
            } else if (firstEngine instanceof BufferingDigest) {
                return firstEngine.getTranscript();
            } else {
                return secondEngine.getTranscript();
            }
        }

        /**
         * Works on copies of both running digests, so the handshake hash itself can keep being
         * updated. The role label goes in first, then the keyed pad steps; the result is 16 bytes
         * of the first output followed by 20 of the second.
         */
        byte[] computeMac(boolean clientMode, SecretKey masterSecret) {
            byte[] mac = null;
            MessageDigest firstCopy = copyFirstDigest();
            MessageDigest secondCopy = copySecondDigest();

            // clientMode picks the label, so client and server get different values from the same
            // transcript.
            byte[] label = clientMode ? clientLabel : serverLabel;
            firstCopy.update(label);
            secondCopy.update(label);
            updateMac(firstCopy, firstInnerPad, firstOuterPad, masterSecret);
            updateMac(secondCopy, secondInnerPad, secondOuterPad, masterSecret);

            byte[] d1 = firstCopy.digest();
            byte[] d2 = secondCopy.digest();

            mac = new byte[16 + 20];
            System.arraycopy(d1, 0, mac, 0, 16);
            System.arraycopy(d2, 0, mac, 16, 20);

            return mac;
        }

        /**
         * A label equal to COMBINED_LABEL, ignoring case, gives the 36-byte pair; any other label
         * gives the whole keyed output of the second digest alone.
         */
        byte[] computeFinished(String tlsLabel, SecretKey masterSecret) {
            byte[] combined;
            if (COMBINED_LABEL.equalsIgnoreCase(tlsLabel)) {
                final MessageDigest firstCopy = copyFirstDigest();
                final MessageDigest secondCopy = copySecondDigest();

                updateMac(firstCopy, firstInnerPad, firstOuterPad, masterSecret);
                updateMac(secondCopy, secondInnerPad, secondOuterPad, masterSecret);

                byte[] d1 = firstCopy.digest();
                byte[] d2 = secondCopy.digest();

                combined = new byte[16 + 20];
                System.arraycopy(d1, 0, combined, 0, 16);
                System.arraycopy(d2, 0, combined, 16, 20);
                return combined;
            }

            final MessageDigest singleDigest = copySecondDigest();
            updateMac(singleDigest, secondInnerPad, secondOuterPad, masterSecret);

            return singleDigest.digest();
        }

        private static byte[] padding(int value, int length) {
            byte[] b = new byte[length];
            Arrays.fill(b, (byte) value);

            return b;
        }

        /**
         * A cloneable digest is copied directly. Otherwise firstEngine is a BufferingDigest, so a
         * fresh digest of the fallback algorithm can be rebuilt from its transcript.
         */
        private MessageDigest copyFirstDigest() {
            MessageDigest aDigest;
            if (firstDigest instanceof Cloneable) {
                try {
                    aDigest = (MessageDigest) firstDigest.clone();
                } catch (CloneNotSupportedException cnse) {
                    throw new RuntimeException(FIRST_CLONE_FAILURE);
                }
            } else {
                // This branch relies on firstEngine being a BufferingDigest, which the constructor
                // guarantees whenever firstDigest is not Cloneable.
                aDigest = CryptoFactory.getMessageDigest(FIRST_FALLBACK_ALGORITHM);
                aDigest.update(firstEngine.getTranscript());
            }

            return aDigest;
        }

        /**
         * Mirrors copyFirstDigest for the second digest, with its own fallback algorithm and its
         * own transcript.
         */
        private MessageDigest copySecondDigest() {
            MessageDigest aDigest;
            if (secondDigest instanceof Cloneable) {
                try {
                    aDigest = (MessageDigest) secondDigest.clone();
                } catch (CloneNotSupportedException cnse) {
                    throw new RuntimeException(SECOND_CLONE_FAILURE);
                }
            } else {
                aDigest = CryptoFactory.getMessageDigest(SECOND_FALLBACK_ALGORITHM);
                aDigest.update(secondEngine.getTranscript());
            }

            return aDigest;
        }

        /**
         * Leaves digest holding secret, outer pad and H(transcript, secret, inner pad); the
         * caller's digest() finishes it. digest() in the middle returns the inner hash and resets
         * the object, so the outer round starts empty.
         */
        private static void updateMac(MessageDigest digest,
                                      byte[] innerPad, byte[] outerPad,
                                      SecretKey secret) {
            // inner
            byte[] encoded = null;
            // The raw key bytes are used only when the key reports the expected encoding format;
            // any other key has to go through the key-aware update.
            if (ENCODED_KEY_FORMAT.equals(secret.getFormat())) {
                encoded = secret.getEncoded();
            }

            if (encoded != null) {
                digest.update(encoded);
            } else {
                updateWithKey(digest, secret);
            }
            digest.update(innerPad);

            byte[] dd = digest.digest();

            // outer
            if (encoded != null) {
                digest.update(encoded);
            } else {
                updateWithKey(digest, secret);
            }
            digest.update(outerPad);
            digest.update(dd);
        }

        /**
         * The key is passed to the digest as an object and not as bytes, which works only for a
         * MessageDigestSpi2; every failure, including any other digest type, becomes a
         * RuntimeException carrying the cause.
         */
        private static void updateWithKey(MessageDigest digest, SecretKey key) {
            try {
                if (digest instanceof MessageDigestSpi2) {
                    ((MessageDigestSpi2)digest).engineUpdate(key);
                } else {
                    throw new Exception(UNSUPPORTED_DIGEST);
                }
            } catch (Exception exp) {
                throw new RuntimeException(KEY_UPDATE_FAILURE, exp);
            }
        }
    }

    // Collects handshake bytes until a digest engine has been selected.
    private static final class BufferingHash implements DigestEngine {

        private static final String NO_ENGINE = decode("", 81, 106, 82, 94, 8);

        private static final String COPY_FAILURE = decode("", 81, 106, 82, 94, 8);

        /**
         * Holds every byte written before selectEngine, which reads it directly to replay it into
         * the chosen engine.
         */
        private final ByteArrayOutputStream buffer =
                                        new ByteArrayOutputStream();

        @Override
        public void update(byte[] bytes, int offset, int length) {
            buffer.write(bytes, offset, length);
        }

        /**
         * No algorithm is known yet, so digest always throws.
         */
        @Override
        public byte[] digest() {
            throw new IllegalStateException(NO_ENGINE);
        }

        @Override
        public byte[] getTranscript() {
            return buffer.toByteArray();
        }

        /**
         * Writes this buffer's bytes into a new buffer so the copy can grow on its own; the
         * IOException from writeTo is wrapped in a RuntimeException.
         */
        BufferingHash copy() {
            BufferingHash cp = new BufferingHash();
            try {
                buffer.writeTo(cp.buffer);
            } catch (IOException e) {
                throw new RuntimeException(COPY_FAILURE);
            }
            return cp;
        }
    }
}
