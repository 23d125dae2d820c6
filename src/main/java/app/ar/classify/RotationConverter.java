/*
 * Converts between 3×3 rotation matrices, quaternions stored as x, y, z, w, and three angles.
 * matrixToQuaternion and quaternionToMatrix use the same component order. quaternionToMatrix works
 * through a static scratch array shared across calls.
 */
package app.ar.classify;

import java.util.Arrays;

public final class RotationConverter
{
    /**
     * Holds the squared components and then reused working sums and products. A quaternion passed
     * in may have at most six elements, and at least four are read.
     */
    private static final double[] scratch;

    /**
     * Fills rotation from angles[0], angles[1] and angles[2], taken as roll, pitch and yaw. With
     * all three zero every cosine is 1 and every sine is 0, giving the identity.
     */
    public static void setRotationFromAngles(final Matrix rotation, final double[] angles)
    {
        final double cosRoll = Math.cos(angles[0]);
        final double sinRoll = Math.sin(angles[0]);
        final double cosPitch = Math.cos(angles[1]);
        final double sinPitch = Math.sin(angles[1]);
        final double cosYaw = Math.cos(angles[2]);
        final double sinYaw = Math.sin(angles[2]);
        rotation.set(0, 0, cosYaw * cosPitch);
        rotation.set(0, 1, sinYaw * cosPitch);
        rotation.set(0, 2, -sinPitch);
        rotation.set(1, 0, -sinYaw * cosRoll + cosYaw * sinPitch * sinRoll);
        rotation.set(1, 1, cosYaw * cosRoll + sinYaw * sinPitch * sinRoll);
        rotation.set(1, 2, cosPitch * sinRoll);
        rotation.set(2, 0, sinYaw * sinRoll + cosYaw * sinPitch * cosRoll);
        rotation.set(2, 1, -cosYaw * sinRoll + sinYaw * sinPitch * cosRoll);
        rotation.set(2, 2, cosPitch * cosRoll);
    }

    /**
     * Branches on a non-negative trace, otherwise on the largest diagonal element. This keeps the
     * square root large, so the divisor 0.5/root stays bounded.
     */
    public static void matrixToQuaternion(final double[] quaternion, final Matrix rotation)
    {
        final double m00 = rotation.get(0, 0);
        final double m01 = rotation.get(0, 1);
        final double m02 = rotation.get(0, 2);
        final double m10 = rotation.get(1, 0);
        final double m11 = rotation.get(1, 1);
        final double m12 = rotation.get(1, 2);
        final double m20 = rotation.get(2, 0);
        final double m21 = rotation.get(2, 1);
        final double m22 = rotation.get(2, 2);
        final double trace = m00 + m11 + m22;
        double qw;
        double qx;
        double qy;
        double qz;
        // Example: the identity has trace 3, so root is 2, qw is 1 and the other components are 0.
        if (trace >= 0.0)
        {
            final double root = Math.sqrt(trace + 1.0);
            qw = root * 0.5;
            final double scale = 0.5 / root;
            qx = (m21 - m12) * scale;
            qy = (m02 - m20) * scale;
            qz = (m10 - m01) * scale;
        }
        else if (m00 > m11 && m00 > m22)
        {
            final double root = Math.sqrt(m00 + 1.0 - m11 - m22);
            qx = root * 0.5;
            final double scale = 0.5 / root;
            qy = (m10 + m01) * scale;
            qz = (m02 + m20) * scale;
            qw = (m21 - m12) * scale;
        }
        else if (m11 > m22)
        {
            final double root = Math.sqrt(m11 + 1.0 - m00 - m22);
            qy = root * 0.5;
            final double scale = 0.5 / root;
            qx = (m10 + m01) * scale;
            qz = (m12 + m21) * scale;
            qw = (m02 - m20) * scale;
        }
        else
        {
            final double root = Math.sqrt(m22 + 1.0 - m00 - m11);
            qz = root * 0.5;
            final double scale = 0.5 / root;
            qx = (m20 + m02) * scale;
            qy = (m21 + m12) * scale;
            qw = (m10 - m01) * scale;
        }
        // Any elements past index 3 are zeroed, and the array needs at least four.
        Arrays.fill(quaternion, 0.0);
        quaternion[0] = qx;
        quaternion[1] = qy;
        quaternion[2] = qz;
        quaternion[3] = qw;
    }

    public static void quaternionToMatrix(final Matrix rotation, final double[] quaternion)
    {
        Arrays.fill(RotationConverter.scratch, 0.0);
        for (int i = 0; i < quaternion.length; ++i)
        {
            RotationConverter.scratch[i] = quaternion[i] * quaternion[i];
        }
        // scratch[5] becomes 2/|q|², so any non-zero quaternion gives the same matrix as its
        // normalized form. For example, (0, 0, 0, 2) gives 2/4 = 0.5 and still the identity. A
        // zero quaternion sets the factor to 0, which also yields the identity.
        RotationConverter.scratch[4] = RotationConverter.scratch[1] + RotationConverter.scratch[2];
        if (RotationConverter.scratch[0] + RotationConverter.scratch[3] + RotationConverter.scratch[4] != 0.0)
        {
            RotationConverter.scratch[5] = 2.0 / (RotationConverter.scratch[0] + RotationConverter.scratch[3] + RotationConverter.scratch[4]);
        }
        else
        {
            RotationConverter.scratch[5] = 0.0;
        }
        rotation.fill(0.0);
        rotation.set(0, 0, 1.0 - RotationConverter.scratch[5] * RotationConverter.scratch[4]);
        rotation.set(1, 1, 1.0 - RotationConverter.scratch[5] * (RotationConverter.scratch[0] + RotationConverter.scratch[2]));
        rotation.set(2, 2, 1.0 - RotationConverter.scratch[5] * (RotationConverter.scratch[0] + RotationConverter.scratch[1]));
        // From here slots 0 and 1 hold the scaled x and y. Slots 4 and 5 are reused for each
        // symmetric pair of off-diagonal entries, which are a sum and a difference of the same two
        // scaled products.
        RotationConverter.scratch[0] = RotationConverter.scratch[5] * quaternion[0];
        RotationConverter.scratch[1] = RotationConverter.scratch[5] * quaternion[1];
        RotationConverter.scratch[4] = RotationConverter.scratch[5] * quaternion[2] * quaternion[3];
        RotationConverter.scratch[5] = RotationConverter.scratch[0] * quaternion[1];
        rotation.set(0, 1, RotationConverter.scratch[5] - RotationConverter.scratch[4]);
        rotation.set(1, 0, RotationConverter.scratch[5] + RotationConverter.scratch[4]);
        RotationConverter.scratch[4] = RotationConverter.scratch[1] * quaternion[3];
        RotationConverter.scratch[5] = RotationConverter.scratch[0] * quaternion[2];
        rotation.set(0, 2, RotationConverter.scratch[5] + RotationConverter.scratch[4]);
        rotation.set(2, 0, RotationConverter.scratch[5] - RotationConverter.scratch[4]);
        RotationConverter.scratch[4] = RotationConverter.scratch[0] * quaternion[3];
        RotationConverter.scratch[5] = RotationConverter.scratch[1] * quaternion[2];
        rotation.set(1, 2, RotationConverter.scratch[5] - RotationConverter.scratch[4]);
        rotation.set(2, 1, RotationConverter.scratch[5] + RotationConverter.scratch[4]);
    }

    static {
        scratch = new double[6];
    }
}
