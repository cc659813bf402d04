/*
 * Stand-in for a platform-internal class: curve names and point encoding, handing on to the
 * JDK's sun.security.util.CurveDB and ECUtil.
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import sun.security.util.CurveDB;
import sun.security.util.ECUtil;

public final class ECParameters {
    private ECParameters() {
    }

    public static String getCurveName(ECParameterSpec spec) {
        sun.security.util.NamedCurve curve = CurveDB.lookup(spec);
        return curve == null ? null : curve.getNameAndAliases()[0];
    }

    public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        return ECUtil.decodePoint(data, curve);
    }

    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        return ECUtil.encodePoint(point, curve);
    }
}
