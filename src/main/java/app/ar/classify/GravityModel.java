/*
 * Computes a gravity vector pointing along negative z from latitude and altitude. It caches the
 * result while Logger.near finds the inputs within 0.1 of the cached latitude and 1.0 of the
 * cached altitude.
 */
package app.ar.classify;

import java.util.Arrays;

public final class GravityModel
{
    private static double[] gravityVector;
    private static double lastLatitude;
    private static double lastAltitude;

    static {
        gravityVector = new double[3];
        lastLatitude = Double.NaN;
        lastAltitude = Double.NaN;
    }

    public static double[] computeGravity(final double latitude, final double altitude)
    {
        // The cached inputs change only when gravity is recomputed, and the same array is returned
        // every time, so callers must not modify it.
        if (Logger.near(GravityModel.lastLatitude, latitude, 0.1) && Logger.near(GravityModel.lastAltitude, altitude, 1.0))
        {
            return GravityModel.gravityVector;
        }
        final double radians = Math.toRadians(latitude);
        final double sinLat = Math.sin(radians);
        final double sin2Lat = Math.sin(radians * 2.0);
        // Example: latitude 0 and altitude 1000 give 9.780327 − 0.0030877 + 0.000000072 ≈
        // 9.777239.
        final double gravity = 9.780327 * (1.0 + 0.0053024 * sinLat * sinLat - 5.8E-6 * sin2Lat * sin2Lat) - altitude * (3.0877E-6 - 4.0E-9 * sinLat * sinLat) + 7.2E-14 * altitude * altitude;
        Arrays.fill(GravityModel.gravityVector, 0.0);
        // gravity points along the negative z axis
        GravityModel.gravityVector[2] = -gravity;

        GravityModel.lastLatitude = latitude;
        GravityModel.lastAltitude = altitude;

        return GravityModel.gravityVector;
    }
}
