package com.ibm.jsse2;

/**
 * What a handshake consumer or producer is handed: the state of one handshake.
 */
interface HandshakeInput {
}
