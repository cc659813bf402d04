package com.ibm.jsse2;

/**
 * The fatal alerts that the handshake raises.
 */
enum Alert {
    ILLEGAL_PARAMETER,
    INTERNAL_ERROR,
    HANDSHAKE_FAILURE,
    INSUFFICIENT_SECURITY
}
