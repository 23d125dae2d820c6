/*
 * Writes trace logs to logcat when enabled and, during a session, posts them as messages to a
 * handler thread, where LogHandler formats them into one RollingLogFile. Code 2101 carries
 * tag,message log lines, and code 2102 carries prebuilt records such as start, end, sensor,
 * location and result lines. Callers run init, then startSession, then the log methods, then
 * endSession, which posts the session's cleanup task. The handler, file map and session id are
 * shared static state; sendMessage and endSession synchronize on the class.
 */
package app.ar.classify;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class TraceLog {
    private static Context context;
    /**
     * Maps message codes to the open session's log file; it is null when no session is open and is
     * read from the handler thread, hence volatile.
     */
    private static volatile HashMap<Integer, RollingLogFile> files;
    private static boolean enabled;
    /**
     * Null outside a session; every log method drops its input while it is null.
     */
    private static volatile LogHandler handler;
    private static String dir;
    private static String sessionId;
    private static boolean trackEnabled;
    private static AsyncFileWriter writer;
    private static volatile StringBuilder buffer;
    /**
     * Guards the shared scratch buffer used by logSensorData.
     */
    private static byte[] lock;
    /**
     * Cleanup for the most recent session, built by startSession and posted by endSession.
     */
    private static Runnable flushTask;

    public static void logInfo(String tag, String message) {
        TraceLog.writeLog(tag, Log.DEBUG, message);
        // The callback receives the same level, tag and message whether or not file logging is on.
        if (LogCallbackHolder.getLogCallback() != null) {
            LogCallbackHolder.getLogCallback().onLog(Log.DEBUG, tag, message);
        }
    }

    public static void logError(String tag, String message) {
        TraceLog.writeLog(tag, Log.ERROR, message);
        if (LogCallbackHolder.getLogCallback() != null) {
            LogCallbackHolder.getLogCallback().onLog(Log.ERROR, tag, message);
        }
    }

    public static void logException(String tag, String message, Throwable throwable) {
        // The file line carries the stack trace inline, while the callback gets the plain message
        // and the throwable separately.
        String errorLog = message + ". exception: " + Log.getStackTraceString(throwable);
        TraceLog.writeLog(tag, Log.ERROR, errorLog);
        if (LogCallbackHolder.getLogCallback() != null) {
            LogCallbackHolder.getLogCallback().onLog(Log.ERROR, tag, message, throwable);
        }
    }

    private static void writeLog(String tag, int level, String message) {
        if (TraceFlags.LOG_ENABLED) {
            // Levels other than DEBUG and ERROR fall back to Log.i; the public methods here pass
            // only those two.
            if (level == Log.DEBUG) {
                Log.d(tag, message);
            } else if (level == Log.ERROR) {
                Log.e(tag, message);
            } else {
                Log.i(tag, message);
            }
        }
        String line = tag + "," + message;
        // Sent as code 2101, which LogHandler prefixes with #LOG and a timestamp; dropped when no
        // session is open.
        TraceLog.sendMessage(2101, line);
    }

    public static void init(Context context) {
        // Only the first call with a non-null context takes effect; a call with null leaves
        // context null, so a later call can still initialise.
        if (TraceLog.context != null) {
            return;
        }
        TraceLog.context = context;
        try {
            // getExternalFilesDir can return null when storage is unavailable; the resulting
            // exception leaves dir empty, which disables sessions.
            dir = TraceLog.context == null ? "" : TraceLog.context.getExternalFilesDir("data").getAbsolutePath();
            if (!TextUtils.isEmpty(dir)) {
                // Gives a directory path ending in the separator, such as <external>/data/p_c/.
                dir = dir + File.separator + "p_c" + File.separator;
            }
        }
        catch (Throwable throwable) {
            dir = "";
        }
        PdrUploader.init(TraceLog.context, dir);
    }

    public static void startSession() {
        // Without file logging or a directory no handler is created, so every later log call is a
        // no-op.
        if (!TraceLog.enabled || TextUtils.isEmpty(dir)) {
            return;
        }
        try {
            System.currentTimeMillis();
            // The named thread is released by the cleanup task at the end of the session.
            HandlerThread handlerThread = HandlerThreadManager.acquire("th_loc_extra");
            handler = new LogHandler(handlerThread.getLooper());
            String startTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            // The log file is named after the start time, so two sessions started within the same
            // second append to one file.
            RollingLogFile extraLogFile = new RollingLogFile(dir, startTime);
            files = new HashMap<>(6);
            // Both codes map to the same file object, so log lines and data records are
            // interleaved in arrival order.
            files.put(2101, extraLogFile);
            files.put(2102, extraLogFile);
            for (Integer key : files.keySet()) {
                files.get(key).encrypt = TraceFlags.ENCRYPT;
            }
            String imei = DeviceInfo.getImei();
            if (imei != null) {
                imei = imei.replaceAll("_", "").toUpperCase(Locale.ENGLISH);
            }
            StringBuilder stringBuilder = new StringBuilder(50);
            String packageName = DeviceInfo.getPackageName(context);
            int sdkVersion = Build.VERSION.SDK_INT;
            String release = Build.VERSION.RELEASE;
            String model = Build.MODEL;
            // Underscores are stripped from each part, and spaces from the model, so underscores
            // only separate the fields of the session id; a null IMEI is appended as the text
            // null.
            stringBuilder.append(startTime).append('_').append(packageName.replaceAll("_", "")).append('_').append(sdkVersion).append('_').append(release.replaceAll("_", "")).append('_').append(model.replaceAll("[ _]", "")).append('_').append(imei).append('_').append("1.8.7.0".replaceAll("_", ""));
            sessionId = stringBuilder.toString();
            // The leading newline separates the start record from any earlier content in the file.
            String startLine = "\n#START,88888888," + sessionId;
            TraceLog.sendMessage(2102, startLine);
            // Dashes and dots in the session id become underscores in the track file name.
            String trackFileName = TraceLog.sessionId.replaceAll("-", "_").replaceAll("\\.", "_");
            trackFileName = trackFileName + "_mapeva";
            if (trackEnabled) {
                try {
                    File trackDir = new File(AppContext.getAppContext().getExternalFilesDir("MapEva"), "/TraceShow/");
                    if (trackDir.exists() || trackDir.mkdirs()) {
                        try {
                            File file = new File(trackDir, trackFileName);
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            writer = new AsyncFileWriter(file);
                            AsyncFileWriter asyncWriter = writer;
                            // running must be true before the thread starts, otherwise its loop
                            // sees an empty queue and a false flag and exits at once.
                            asyncWriter.running = true;
                            Thread thread = new Thread(asyncWriter);
                            thread.start();
                        }
                        catch (Throwable throwable) {
                            TraceLog.logException("#GRIND#LogUtils", "track writer error.", throwable);
                            // Clears the writer field and stops any writer thread that was already
                            // started.
                            TraceLog.closeWriter();
                        }
                    }
                }
                catch (Throwable throwable) {
                }
            }
            // Logged after the handler exists, so the device JSON lands in the session file as a
            // #LOG line.
            TraceLog.logInfo("SYSTEM_INFO", DeviceInfo.toJson(context));
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Built even if setup above threw. endSession posts it to the handler thread, where it
        // closes, renames, copies, cleans and uploads this session's files, even when a new session
        // has started by then.
        final HashMap<Integer, RollingLogFile> sessionFiles = files;
        flushTask = new Runnable(){

            @Override
            public final void run() {
                try {
                    if (sessionFiles != null) {
                        for (Integer key : sessionFiles.keySet()) {
                            RollingLogFile logFile = sessionFiles.get(key);
                            // Both keys hold the same RollingLogFile, so only the first visit
                            // finds an open stream and flushes and closes it; the second visit
                            // skips straight to the rename.
                            if (logFile.stream != null) {
                                try {
                                    logFile.flush();
                                    logFile.stream.flush();
                                    logFile.stream.close();
                                    logFile.stream = null;
                                }
                                catch (Throwable throwable) {
                                }
                                logFile.buffer.setLength(0);
                                logFile.buffer = null;
                            }
                            RollingLogFile extraLogFile = sessionFiles.get(key);
                            String path = extraLogFile.dir + File.separator + extraLogFile.fileName;
                            File file = new File(path);
                            // On the second key the file has already been renamed away, so exists
                            // is false and nothing happens.
                            if (file.exists()) {
                                file.renameTo(new File(path + (TraceFlags.ENCRYPT ? ".enc" : ".bak")));
                            }
                        }
                        sessionFiles.clear();
                        // Clears the static map only while it still belongs to this session, so a
                        // session started meanwhile keeps its files.
                        if (files == sessionFiles) {
                            files = null;
                        }
                    }
                    // Copies the finished logs into the MapEva debug folder.
                    if (TraceFlags.DEBUG) {
                        try {
                            if (dir != null && dir.length() != 0) {
                                File sourceDir = new File(dir);
                                if (sourceDir.exists()) {
                                    File[] logFiles = sourceDir.listFiles();
                                    if (logFiles != null) {
                                        File targetDir = new File(context.getExternalFilesDir("MapEva") + File.separator + "LOG_PDR", "p_c");
                                        if (!targetDir.exists()) {
                                            targetDir.mkdirs();
                                        }
                                        // The file of a session started since is still open.
                                        RollingLogFile liveFile = files == null ? null : files.get(2101);
                                        for (int i = 0; i < logFiles.length; ++i) {
                                            File source = logFiles[i];
                                            if (liveFile != null && liveFile.fileName.equals(source.getName())) continue;
                                            File target = new File(targetDir.getAbsolutePath(), source.getName());
                                            Logger.copyFile(source, target, false);
                                            // The source is deleted only when the copy exists with
                                            // the same length; otherwise it stays for a later run.
                                            if (!target.exists() || target.length() != source.length()) continue;
                                            source.delete();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception exception) {
                            Logger.error("#GRIND#LogUtils", "copy", exception);
                        }
                    }
                    // Caps the log directory at 10 × 1024 × 1024 = 10485760 bytes through
                    // Logger.trimDirectory.
                    Logger.trimDirectory(dir, 10L * 1024 * 1024);
                    PdrUploader.uploadIfAllowed();
                    // Releases the thread acquired in startSession; this runs last, on that same
                    // thread.
                    HandlerThreadManager.release("th_loc_extra");
                }
                catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
    }

    public static synchronized void endSession() {
        // Returns when there is no handler, so a second endSession, or one after a failed
        // startSession, does nothing.
        if (!enabled || handler == null) {
            return;
        }
        if (handler != null) {
            String endLine = "#END,88888888," + sessionId + "\n";
            // The end record is queued before the cleanup task, so it reaches the file before the
            // file is closed.
            TraceLog.sendMessage(2102, endLine);
            TraceLog.closeWriter();
            sessionId = "";
            // Messages already queued run before the cleanup because the task is posted 200 ms
            // later; clearing handler next stops new messages from being sent.
            handler.postDelayed(flushTask, 200L);
            handler = null;
        }
    }

    private static synchronized void sendMessage(int what, String obj) {
        // Synchronized with endSession, so a message cannot be posted through a handler while it
        // is being cleared.
        if (!enabled || handler == null) {
            return;
        }
        // what selects the target file in LogHandler; obtainMessage ties the message to the
        // handler's looper thread.
        Message message = handler.obtainMessage(what);
        message.obj = obj;
        message.sendToTarget();
    }

    public static void logSensorData(float[][] data) {
        if (!TraceFlags.DATA_ENABLED) {
            return;
        }
        if (!enabled || data == null || handler == null) {
            return;
        }
        // Serialises use of the shared static builder across calling threads.
        synchronized (lock) {
            if (buffer == null) {
                buffer = new StringBuilder(100);
            }
            buffer.setLength(0);
            buffer.append("#DATA,S,").append(System.currentTimeMillis()).append(',');
            // Needs at least five rows of three values; a smaller array throws
            // ArrayIndexOutOfBoundsException to the caller. Each value is printed with four
            // decimals after the S tag and the current time.
            buffer.append(String.format(Locale.ENGLISH, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f", Float.valueOf(data[0][0]), Float.valueOf(data[0][1]), Float.valueOf(data[0][2]), Float.valueOf(data[1][0]), Float.valueOf(data[1][1]), Float.valueOf(data[1][2]), Float.valueOf(data[2][0]), Float.valueOf(data[2][1]), Float.valueOf(data[2][2]), Float.valueOf(data[3][0]), Float.valueOf(data[3][1]), Float.valueOf(data[3][2]), Float.valueOf(data[4][0]), Float.valueOf(data[4][1]), Float.valueOf(data[4][2])));
            String line = buffer.toString();
            TraceLog.sendMessage(2102, line);
            buffer.setLength(0);
            return;
        }
    }

    public static void logLocation(LocationFix locationFix) {
        if (!enabled || locationFix == null || handler == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(100);
        // Layout is fix timestamp, a bar, then location time, latitude and longitude to 8 decimals
        // and accuracy to 2; location must not be null.
        sb.append("#DATA,N,").append(locationFix.getTimestamp()).append('|');
        Location location = locationFix.location;
        sb.append(location.getTime()).append(',');
        sb.append(String.format(Locale.ENGLISH, "%.8f,%.8f,%.2f", new Object[]{location.getLatitude(), location.getLongitude(), Float.valueOf(location.getAccuracy())}));
        String line = sb.toString();
        TraceLog.sendMessage(2102, line);
        sb.setLength(0);
    }

    public static void logMotionData(PdrDataInfo motionData) {
        if (!enabled || motionData == null || handler == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(100);
        // %d needs phoneAttitudeIndicator and phoneAttitudeChanged to be integral, otherwise
        // String.format throws.
        String values = String.format(Locale.ENGLISH, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%d,%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f", motionData.steps, motionData.heading, motionData.distance, motionData.noise, motionData.turning, motionData.usrHeadingEst, motionData.phoneAttitudeIndicator, motionData.phoneAttitudeChanged, motionData.varRawTotalAcc, motionData.varRawHorizontalGyr, motionData.autocorStepSignificance, motionData.meanAccEast, motionData.meanAccNorth, motionData.meanTurnRateVertical);
        // Timed updates use tag Q and add motionMode as a fifteenth value; other updates use tag P
        // with fourteen values.
        if (motionData.timedUpdate) {
            sb.append("#DATA,Q,").append(motionData.getTimestamp()).append(',');
            sb.append(values).append(",");
            sb.append(String.format(Locale.ENGLISH, "%d", motionData.motionMode));
        } else {
            sb.append("#DATA,P,").append(motionData.getTimestamp()).append(',');
            sb.append(values);
        }
        String message = sb.toString();
        TraceLog.sendMessage(2102, message);
    }

    public static void logResult(LocationResult locationResult) {
        if (!enabled || locationResult == null || handler == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder(100);
        // Writes up to three records: the result itself as P, then G and N lines from the extras'
        // last_location_gps and last_location_nlp entries when present.
        stringBuilder.append("#RESULT,P,").append(locationResult.getTimestamp()).append(',');
        String values = String.format(Locale.ENGLISH, "%s,%.8f,%.8f,%.2f,%.2f,%.4f,%.2f", locationResult.provider, locationResult.latitude, locationResult.longitude, Float.valueOf(locationResult.altitude), Float.valueOf(locationResult.accuracy), Float.valueOf(locationResult.speed), Float.valueOf(locationResult.bearing));
        stringBuilder.append(values);
        String line = stringBuilder.toString();
        TraceLog.sendMessage(2102, line);
        Location nlpLocation = null;
        Location gpsLocation = null;
        Bundle bundle = locationResult.extras;
        if (bundle != null) {
            gpsLocation = (Location)bundle.getParcelable("last_location_gps");
        }
        if (gpsLocation != null) {
            stringBuilder.setLength(0);
            stringBuilder.append("#RESULT,G,").append(gpsLocation.getTime()).append(',');
            values = String.format(Locale.ENGLISH, "%s,%.8f,%.8f,%.2f,%.2f,%.2f,%.2f", new Object[]{gpsLocation.getProvider(), gpsLocation.getLatitude(), gpsLocation.getLongitude(), gpsLocation.getAltitude(), Float.valueOf(gpsLocation.getAccuracy()), Float.valueOf(gpsLocation.getSpeed()), Float.valueOf(gpsLocation.getBearing())});
            stringBuilder.append(values);
            Bundle gpsExtras = gpsLocation.getExtras();
            if (gpsExtras != null) {
                double nmeaLat = gpsExtras.getDouble("nmea_lat", -1.0);
                double nmeaLng = gpsExtras.getDouble("nmea_lng", -1.0);
                // Only nmea_lat decides the format: when it is missing both values print with one
                // decimal as |-1.0,-1.0; when present both use eight decimals, so a missing
                // nmea_lng prints -1.00000000.
                String formatString = nmeaLat == -1.0 ? "|%.1f,%.1f" : "|%.8f,%.8f";
                String nmea = String.format(Locale.ENGLISH, formatString, nmeaLat, nmeaLng);
                stringBuilder.append(nmea);
            }
            line = stringBuilder.toString();
            TraceLog.sendMessage(2102, line);
        }
        if (bundle != null) {
            nlpLocation = (Location)bundle.getParcelable("last_location_nlp");
        }
        // The N record carries no NMEA pair.
        if (nlpLocation == null) return;
        stringBuilder.setLength(0);
        stringBuilder.append("#RESULT,N,").append(nlpLocation.getTime()).append(',');
        values = String.format(Locale.ENGLISH, "%s,%.8f,%.8f,%.2f,%.2f,%.2f,%.2f", new Object[]{nlpLocation.getProvider(), nlpLocation.getLatitude(), nlpLocation.getLongitude(), nlpLocation.getAltitude(), Float.valueOf(nlpLocation.getAccuracy()), Float.valueOf(nlpLocation.getSpeed()), Float.valueOf(nlpLocation.getBearing())});
        stringBuilder.append(values);
        line = stringBuilder.toString();
        TraceLog.sendMessage(2102, line);
    }

    private static void closeWriter() {
        // Clearing running lets the writer thread drain what is queued, then flush and close the
        // file on its own; nulling the field stops further use.
        if (writer != null) {
            writer.running = false;
            writer = null;
        }
    }

    static {
        dir = "";
        sessionId = "";
        // Both switches are read once from TraceFlags when the class loads.
        TraceLog.enabled = TraceFlags.FILE_LOG;
        lock = new byte[0];
        trackEnabled = TraceFlags.TRACK_ENABLED;
    }

    /**
     * Formats queued messages on the session's handler thread and appends them to the log file
     * buffer, flushing when the buffer grows large.
     */
    static final class LogHandler
    extends Handler {
        /**
         * SimpleDateFormat is not thread-safe; here it is used only inside handleMessage on the
         * looper thread and under lock.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd HHmmss.SSS");
        private StringBuilder pending = new StringBuilder();
        private byte[] lock = new byte[0];

        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            synchronized (this.lock) {
                try {
                    int what = message.what;
                    String text = (String)message.obj;
                    this.pending.setLength(0);
                    // The map is looked up per message; unknown codes, empty text and messages
                    // arriving when no session map exists are ignored.
                    RollingLogFile extraLogFile = files == null ? null : files.get(what);
                    if (extraLogFile != null && !TextUtils.isEmpty(text)) {
                        switch (what) {
                            case 2101: {
                                this.pending.append("#LOG,");
                                // Newlines inside the message become tabs so each log stays one
                                // line: #LOG,<yyyyMMdd HHmmss.SSS>,tag,message.
                                this.pending.append(this.timeFormat.format(new Date())).append(',').append(text.replace('\n', '\t')).append('\n');
                                break;
                            }
                            case 2102: {
                                // Data records are written as given plus a newline; as the last
                                // case this needs no break.
                                this.pending.append(text).append('\n');
                            }
                        }
                        if (this.pending.length() > 0) {
                            String line = this.pending.toString();
                            // Text is appended only while the stream is open, so lines after a
                            // failed open or a close are lost.
                            if (extraLogFile.stream != null) {
                                extraLogFile.buffer.append(line);
                                // Buffers about 15 KB of text before each flush, so a file write
                                // happens per batch rather than per line.
                                if (extraLogFile.buffer.length() > 15360) {
                                    extraLogFile.flush();
                                }
                            }
                        }
                    }
                    this.pending.setLength(0);
                }
                catch (Throwable throwable) {
                }
                return;
            }
        }
    }

}
