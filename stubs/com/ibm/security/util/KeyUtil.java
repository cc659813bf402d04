/*
 * Stand-in for a platform-internal class: key validation, handing on to the JDK's
 * sun.security.util.KeyUtil.
 */
package com.ibm.security.util;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public final class KeyUtil {
    private KeyUtil() {
    }

    public static void validate(KeySpec keySpec) throws InvalidKeyException {
        sun.security.util.KeyUtil.validate(keySpec);
    }
}
