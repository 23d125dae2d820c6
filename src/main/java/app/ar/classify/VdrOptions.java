package app.ar.classify;

/** Options of the VDR engine ({@code Config.options}). */
public final class VdrOptions {
    /** No sensors: GPS only. */
    public boolean gpsOnly = true;
    private boolean logEnabled;
    private boolean verbose;
    private boolean paramsEnabled = true;
    private long delay = 1000L;

    public VdrOptions enableGps() {
        return this;
    }

    public VdrOptions enableSensors() {
        gpsOnly = false;
        return this;
    }

    /** Sensor log files on or off. */
    public VdrOptions setLogOption(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    /** Verbose sensor trace. */
    public VdrOptions enableLog() {
        verbose = true;
        return this;
    }

    public VdrOptions enableNetwork() {
        return this;
    }

    public VdrOptions enableEvaluator() {
        return this;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isParamsEnabled() {
        return paramsEnabled;
    }

    /** Output period in ms. */
    public long getDelay() {
        return delay;
    }

    public boolean isStableGated() {
        return false;
    }

    public boolean isMockLocationAllowed() {
        return false;
    }

    /** Null: the sensor log goes to the app's external files dir. */
    public String getLogDir() {
        return null;
    }
}
