package app.ar.classify;

/**
 * Holder to send baro height from outside.
 */
public final class BaroHeightHolder {
	private static double baroHeight;

	static {
		// Stays -9999.0 until a caller sets a reading.
		baroHeight = -9999.0;
	}

	public static void setBaroHeight(double baro) {
		baroHeight = baro;
	}

	public static double getBaroHeight() {
		return baroHeight;
	}
}
