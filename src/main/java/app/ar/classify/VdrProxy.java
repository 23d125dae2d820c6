/*
 * Guards the VDR module chain and routes each SensorInfo by its type. Types 8 and 7 update only
 * the GpsFilter. A type 4 fix is converted between coordinate systems, checked by the filter, and
 * reaches the modules only when it is accepted and has a signal. Every other type goes straight to
 * the modules. All instance entry points are synchronized and guarded by the started flag, so
 * readings and queries before startUp, or after shutdown, are dropped or return null. Static
 * setConfigToCore parses stored calibration strings into InstallAngleCalibrator and
 * Config.calibration.
 */
package app.ar.classify;

import android.util.Log;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Facade for the VDR engine chain.
 * Dispatches incoming sensor events to each pipeline stage and
 * provides configuration / lifecycle management.
 */
public final class VdrProxy implements VdrModule {

    // ── Fields ──────────────────────────────────────────────────────────────
    private volatile boolean started = false;
    /**
     * The pipeline holds a single VehicleStateTracker, so dispatch and getFilterState both work
     * through that one module.
     */
    private ArrayList<VdrModule> modules = new ArrayList<>();
    /**
     * Judges GPS fixes by confidence, convergence and error; reset with the modules but not part
     * of the module list.
     */
    private GpsFilter gpsFilter = new GpsFilter();

    public VdrProxy() {
        modules.add(new VehicleStateTracker());
    }

    // ── Sensor dispatch ─────────────────────────────────────────────────────

    @Override
    public synchronized void setSensorInfo(SensorInfo info) {
        // A zero timestamp marks a reading as unusable, so it is dropped along with null input and
        // anything that arrives before startUp.
        if (!started || info == null || info.timestamp == 0) {
            return;
        }
        try {
            // Diagnostic logging (only when enabled in config)
            if (Config.options.isLogEnabled() || Logger.isLogEnabled()) {
                String line = "{" + info.type + ";" + info.timestamp + ";"
                        + ArrayUtils.toString(info.position, 8, true) + ";"
                        + ArrayUtils.toString(info.values, 6, true) + ";"
                        + info.nmea + "}";
                if (Config.options.isLogEnabled()) {
                    SensorLogger.log("SET_S", line);
                }
            }

            // Verbose VDR sensor trace
            if (Config.options.isVerbose()) {
                int st = info.type;
                if (st == 1 || st == 2 || st == 4 || st == 7) {
                    // GPS-type readings (4 and 7) are printed with 2 digits, while accelerometer
                    // and gyroscope values get 6.
                    int maxDigits = (info.type == 4 || info.type == 7) ? 2 : 6;
                    String tag = "VS";
                    float[] values = info.values;
                    StringBuilder sb = new StringBuilder();
                    sb.append(info.timestamp).append(",").append(info.type).append("|");
                    sb.append(AppUtils.isEmptyDoubles(info.position) ? "" : ArrayUtils.toString(info.position, 6, false)).append("|");
                    sb.append(values == null || values.length == 0 ? "" : ArrayUtils.toString(info.values, maxDigits, false));
                    Logger.debug(tag, sb.toString());
                }
            }

            // ── Route by sensor type ────────────────────────────────────
            if (info.type == 8) {
                // Types 8 and 7 only feed the GPS filter (sentence, satellite factor) and never reach the modules.
                // Type 7 needs at least six values.
                gpsFilter.update(info.timestamp, info.nmea);
                return;
            }
            if (info.type == 7) {
                // Only values[5] is passed for type 7, so shorter arrays throw, and the error is
                // caught and logged below.
                gpsFilter.update(info.timestamp, info.values[5]);
                return;
            }

            if (info.type == 4) {
                // ---- Location: coordinate conversion + GPS filter + dispatch ----
                double[] pos = info.position;
                // The conversion overwrites info.position in place, so anything reading this
                // SensorInfo later sees converted coordinates.
                if (Config.inverseTransform) {
                    CoordinateTransform.gcj02ToWgs84(CoordinateTransform.scratchPoint, pos[0], pos[1]);
                } else {
                    CoordinateTransform.wgs84ToGcj02(CoordinateTransform.scratchPoint, pos[0], pos[1]);
                }
                pos[0] = CoordinateTransform.scratchPoint.latitude;
                pos[1] = CoordinateTransform.scratchPoint.longitude;

                boolean notSimulating = Config.runMode != Config.RunMode.SIMULATE;
                boolean directPush = false;
                boolean gpsStable = false;
                long ts = info.timestamp;
                int currentMode = Logger.getInsFilterMode();

                // A fix is rejected if latitude or longitude is within 1e-08 of zero, if values[1]
                // exceeds 100, or if values[2] is negative outside simulation; for example
                // values[1]=150 skips the filter update and leaves directPush false.
                if (!Logger.near(info.position[0], 0.0, 1e-08) && !Logger.near(info.position[1], 0.0, 1e-08)
                        && !(info.values[1] > 100 || (notSimulating && info.values[2] < 0))) {
                    gpsFilter.update(info);

                    // Stable requires confidence above 0.9 and convergence; outside simulation,
                    // the filter error at ts must also be below 3.
                    gpsStable = gpsFilter.getConfidence() > 0.9 && gpsFilter.isConverged()
                            && (!notSimulating || gpsFilter.getError(ts) < 3);

                    // Outside modes 1 and 2 GPS is always used
                    if (currentMode != 1 && currentMode != 2) {
                        directPush = true;
                    } else {
                        directPush = gpsStable;
                    }

                    if (Logger.isLogEnabled()) {
                        Logger.log(Log.DEBUG, "VdrProxy",
                                new StringBuilder().append("gps filter:")
                                        .append("useGps=").append(directPush).append(",").append(currentMode).append(",")
                                        .append(Logger.formatDecimal(gpsFilter.getConfidence(), 8)).append(",")
                                        .append(gpsFilter.isConverged()).append(",").append(gpsFilter.getWeight(ts)).append(",")
                                        .append(Logger.formatDecimal(gpsFilter.getError(ts), 8)).append(",").append(ts).toString(), null);
                    }
                } else if (Logger.isLogEnabled()) {
                    Logger.log(Log.DEBUG, "VdrProxy", "gps filter: (0,0)", null);
                }

                // Written for every type 4 reading, rejected ones included, so a rejected fix
                // resets the shared flag to false.
                ObjectStore.put("vdr_is_gps_stabled", gpsStable);
                // A values[4] of zero marks the fix as having no usable signal, which blocks
                // dispatch even when directPush is true.
                boolean gpsAllowed = !Logger.isZero(info.values[4]);

                // GPS availability status line (built but not output)
                StringBuilder statusMsg = new StringBuilder()
                        .append("gpsSign:").append(gpsAllowed ? 1 : 0)
                        .append(",GpsUsed:").append(directPush ? 1 : 0)
                        .append(",GpsStabled:").append(gpsStable ? 1 : 0);
                GpsStatusLog.flush();

                // Only dispatch GPS if it is used and its signal is valid
                if (directPush && gpsAllowed) {
                    dispatchToModules(info);
                }
                return;
            }

            // Non-location sensor: dispatch to pipeline
            dispatchToModules(info);

        } catch (Throwable t) {
            if (Logger.isLogEnabled()) {
                Logger.logError("VdrProxy", "setSensorInfo error.", t);
            }
        }
    }

    /**
     * Send sensor data to every module in the pipeline.
     */
    private void dispatchToModules(SensorInfo info) {
        // Modules receive the reading in list order, on the caller's thread, while this object's
        // lock is held.
        for (VdrModule m : modules) {
            m.setSensorInfo(info);
        }
    }

    // ── Configuration ───────────────────────────────────────────────────────

    /**
     * Process configuration data from the core.
     * <ul>
     *   <li>Type 1 – Install angle: {@code timestamp;angle;accuracy}</li>
     *   <li>Type 2 – Bias: {@code ax,ay,az,gx,gy,gz}</li>
     * </ul>
     */
    public static void setConfigToCore(int type, String data) {
        // Empty input is ignored, and any parse failure is caught and logged, so a malformed
        // stored string leaves earlier values in place.
        try {
            if (AppUtils.isEmptyString(data)) return;

            String line = type + "$" + data;
            if (Config.options.isLogEnabled()) {
                SensorLogger.log("SET_CONFIG", line);
            }
            if (Logger.isLogEnabled()) {
                Logger.log(Log.DEBUG, "VdrProxy", "setConfigToCore:" + line, null);
            }

            applyConfig(type, data);
        } catch (Throwable t) {
            if (Logger.isLogEnabled()) {
                Logger.logError("VdrProxy", "setConfigToCore error [" + type + ":" + data + "]", t);
            }
        }
    }

    private static void applyConfig(int type, String data) {
        if (type == 1) {
            // For example, "123;0.1,0.2,0.3;0.05" sets the angle to {0.1,0.2,0.3} and the error to
            // 0.05; fewer than three parts throws before anything is assigned.
            String[] parts = data.split(";");
            // parts[0]=timestamp, parts[1]=angle(x,y,z), parts[2]=accuracy
            Long.parseLong(parts[0]);
            double accuracy = Double.parseDouble(parts[2]);
            double[] angle = new double[3];
            String[] angleStrs = parts[1].split(",");
            for (int i = 0; i < 3; i++) {
                angle[i] = Double.parseDouble(angleStrs[i]);
            }
            InstallAngleCalibrator.installAngle = angle;
            Logger.logInfo("VDR", "setInstallAngle" + ArrayUtils.toString(angle, 6, true));
            InstallAngleCalibrator.installAngleError = accuracy;

        } else if (type == 2) {
            // Accelerometer bias (ax, ay, az) + Gyroscope bias (gx, gy, gz)
            String[] parts = data.split(",");
            double[] accBias = new double[3];
            double[] gyroBias = new double[3];
            for (int i = 0; i < 3; i++) {
                accBias[i] = Double.parseDouble(parts[i]);
                gyroBias[i] = Double.parseDouble(parts[i + 3]);
            }
            // Only the gyroscope bias is applied
            Config.calibration.setBias(gyroBias);
        }
    }

    // ── State query ─────────────────────────────────────────────────────────

    /**
     * Query filter output state.
     */
    @Nullable
    @Override
    public synchronized double[] getFilterState() {
        if (!started) {
            return null;
        }

        double[] state = null;
        // Every module is queried, and the last one's state is returned, which with the current
        // single module is that module's output.
        for (int i = 0; i < modules.size(); i++) {
            VdrModule m = modules.get(i);
            state = m.getFilterState();
            if (Logger.isLogEnabled()) {
                // Index 0 of the state is a millisecond time, shown as HH:mm:ss in the log.
                String tag = state == null ? "00:00:00" : DateFormatCache.formatMillis("HH:mm:ss", (long) state[0]);
                StringBuilder msg = new StringBuilder();
                msg.append("filterOutState:").append(tag).append(",").append(ArrayUtils.toString(state, 6, true));
                Logger.log(Log.DEBUG, "VdrProxy", msg.toString(), null);
            }
        }
        return state;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public synchronized void startUp() {
        // Repeated calls do nothing; Config.start runs before the modules start, and only on the
        // transition into the started state.
        if (started) {
            return;
        }
        started = true;
        if (Logger.isLogEnabled()) {
            Logger.log(Log.DEBUG, "VdrProxy", "startUp()", null);
        }
        Config.start();
        for (VdrModule m : modules) {
            m.startUp();
        }
    }

    @Override
    public synchronized void reset() {
        // Before startUp or after shutdown this does nothing, so the filter and modules are reset
        // only while running.
        if (!started) {
            return;
        }
        if (Logger.isLogEnabled()) {
            Logger.log(Log.DEBUG, "VdrProxy", "reset()", null);
        }
        gpsFilter.reset();
        for (VdrModule m : modules) {
            m.reset();
        }
    }

    @Override
    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        // Clearing started first makes later readings and queries no-ops, and removing
        // "vdr_is_gps_stabled" stops other readers from seeing a stale stability flag.
        started = false;
        if (Logger.isLogEnabled()) {
            Logger.log(Log.DEBUG, "VdrProxy", "shutdown()", null);
        }
        ObjectStore.remove("vdr_is_gps_stabled");
        for (VdrModule m : modules) {
            m.shutdown();
        }
    }
}
