/*
 * Immutable quaternion with a scalar and three vector parts, supporting the Hamilton product and
 * inversion. Both inverse and hasSignificantNorm compare the squared norm with the same tiny
 * threshold, so they agree on which values count as near zero.
 */
package com.gallevo.sdk.detection;

import java.io.Serializable;

public final class Quaternion implements Serializable {

    private static final double EPSILON = Double.longBitsToDouble(1L << 52); // smallest normal double

    private final double scalarPart;
    private final double xPart;
    private final double yPart;
    private final double zPart;

    public Quaternion(double a, double x, double y, double z) {
        scalarPart = a;
        xPart = x;
        yPart = y;
        zPart = z;
    }

    public Quaternion inverse() {
        final double scalar = scalarPart;
        final double x = xPart;
        final double y = yPart;
        final double z = zPart;
        final double norm2 = scalar * scalar + x * x + y * y + z * z;
        // A near-zero quaternion has no usable inverse, so the receiver itself is returned instead
        // of dividing.
        if (norm2 < EPSILON) {
            return this;
        }
        // Conjugate over squared norm: (2, 0, 0, 0) has norm2 4 and inverts to (0.5, 0, 0, 0).
        return new Quaternion(scalar / norm2, -x / norm2, -y / norm2, -z / norm2);
    }

    public Quaternion multiply(Quaternion q2) {
        final double a1 = this.scalarPart;
        final double b1 = this.xPart;
        final double c1 = this.yPart;
        final double d1 = this.zPart;

        final double a2 = q2.scalarPart;
        final double b2 = q2.xPart;
        final double c2 = q2.yPart;
        final double d2 = q2.zPart;

        // Order matters, with this on the left: this = (0, 1, 0, 0) times q2 = (0, 0, 1, 0) gives
        // (0, 0, 0, 1).
        return new Quaternion(a1 * a2 - b1 * b2 - c1 * c2 - d1 * d2,
                a1 * b2 + b1 * a2 + c1 * d2 - d1 * c2,
                a1 * c2 - b1 * d2 + c1 * a2 + d1 * b2,
                a1 * d2 + b1 * c2 - c1 * b2 + d1 * a2);
    }

    public double getScalarPart() {
        return scalarPart;
    }

    public double getXPart() {
        return xPart;
    }

    public double getYPart() {
        return yPart;
    }

    public boolean hasSignificantNorm() {
        final double scalar = scalarPart;
        final double x = xPart;
        final double y = yPart;
        final double z = zPart;

        return !(scalar * scalar + x * x + y * y + z * z < EPSILON);
    }
}
