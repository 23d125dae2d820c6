package app.ar.classify;

import android.location.GnssStatus;

/**
 * Byte and number codings shared by the records.
 */
public final class ByteCodec {
    /**
     * When set, GPS L records carry the module status.
     */
    public static boolean enabled = false;

    /**
     * The low 16 bits of value, big-endian.
     */
    public static byte[] toShortBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Constellation of a legacy GpsStatus PRN, with the GnssStatus codes: 1 GPS (1-32), 2 SBAS
     * (33-64), 3 GLONASS (65-96), 4 QZSS (193-200), 5 BeiDou (201-263), 6 Galileo (301-336), else 0.
     */
    public static int getConstellationType(int prn) {
        if (prn >= 1 && prn <= 32) {
            return GnssStatus.CONSTELLATION_GPS;
        } else if (prn >= 33 && prn <= 64) {
            return GnssStatus.CONSTELLATION_SBAS;
        } else if (prn >= 65 && prn <= 96) {
            return GnssStatus.CONSTELLATION_GLONASS;
        } else if (prn >= 193 && prn <= 200) {
            return GnssStatus.CONSTELLATION_QZSS;
        } else if (prn >= 201 && prn <= 263) {
            return GnssStatus.CONSTELLATION_BEIDOU;
        } else if (prn >= 301 && prn <= 336) {
            return GnssStatus.CONSTELLATION_GALILEO;
        }
        return GnssStatus.CONSTELLATION_UNKNOWN;
    }
}
