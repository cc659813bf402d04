package com.ibm.jsse2;

/**
 * What the client side of a handshake holds.
 */
interface ServerHelloExtension {
}
