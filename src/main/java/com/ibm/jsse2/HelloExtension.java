package com.ibm.jsse2;

/**
 * What the server side of a handshake holds.
 */
interface HelloExtension {
}
