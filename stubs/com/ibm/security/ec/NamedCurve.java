/*
 * Stand-in for a platform-internal class: named elliptic curves, handing on to the JDK's
 * sun.security.util.CurveDB.
 */
package com.ibm.security.ec;

import java.security.spec.ECParameterSpec;

import sun.security.util.CurveDB;

public final class NamedCurve {
    private NamedCurve() {
    }

    public static ECParameterSpec getECParameterSpec(String name) {
        return CurveDB.lookup(name);
    }
}
