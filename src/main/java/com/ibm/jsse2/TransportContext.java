package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The connection a handshake runs on.
 */
final class TransportContext {

    // The exception that ends the handshake with a fatal alert; the caller throws it.
    SSLException fatal(Alert alert, String reason) {
        return fatal(alert, reason, null);
    }

    SSLException fatal(Alert alert, String reason, Throwable cause) {
        return new SSLException(alert + ": " + reason, cause);
    }
}
