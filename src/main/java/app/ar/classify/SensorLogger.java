/*
 * Writes tagged sensor log lines to a rolling file through the task's handler. The static log
 * method forwards to the instance registered by onStart, and logLine and postLine wrap each line
 * in message 1003 for handleMessage, which prefixes timestamps and writes the line. onStart also
 * opens the log file and, on a background thread, gzips or prunes older files in the same
 * directory. onStop queues message 1002 to close the writer and unregisters the instance.
 */
package app.ar.classify;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Date;

/**
 * Composition of log and gzip
 */

public final class SensorLogger extends BaseTask {

    /**
     * Set in onStart and cleared in onStop; log reads it once into a local, so a concurrent stop
     * cannot null it between the check and the call.
     */
    private static volatile SensorLogger instance;

    /**
     * 落盘文件
     */
    private volatile RollingFileWriter fileWriter = null;

    /**
     * 输出行工作区
     */
    private StringBuilder lineBuilder = new StringBuilder();


    public static void log(String tag, String message) {
        SensorLogger logger = instance;
        if (logger != null) {
            logger.logLine(tag, message);
        }
    }


    @Override
    public final int onStart(Looper looper) {
        instance = this;
        long now = System.currentTimeMillis();
        try {
            String logFileDir = Config.options.getLogDir();
            if (!AppUtils.isEmptyString(logFileDir)) {
                // A configured directory gets a "sensor_vdr" subdirectory; otherwise the app's
                // external files directory of that name is used.
                logFileDir += "/sensor_vdr/";
            } else {
                logFileDir = AppContext.getAppContext().getExternalFilesDir("sensor_vdr").toString() + File.separator;
            }
            String deviceId = DeviceInfo.getDeviceId().replace(":", "").toLowerCase();
            // The name joins a yyyyMMdd_HHmmss start time, the device model with underscores and
            // spaces removed, and the device id lower-cased without colons; model "Pixel 7", for
            // example, becomes "Pixel7".
            String logFileName = "sensor_vdr"
                    + "_" + DateFormatCache.getFormat("yyyyMMdd_HHmmss").format(new Date(now))
                    + "_" + Build.MODEL.replaceAll("[_ ]", "")
                    + "_" + deviceId;
            fileWriter = new RollingFileWriter(new File(logFileDir, logFileName));
            //最多存100M的日志
            fileWriter.init(1024 * 1024 * 100, ".log", true);

            // 压缩目录下除当前日志外的旧日志文件
            final String dir = logFileDir;
            final String currentFileName = logFileName;
            HandlerThreadManager.post("th_loc_task_t_consume", new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = new File(dir);
                        File[] files = file.listFiles();
                        if (files == null) {
                            return;
                        }
                        for (int i = 0; i < files.length; i++) {
                            // Each file has its own try, so one failure does not stop the rest.
                            try {
                                File file1 = files[i];
                                String name = file1.getName();
                                if (Logger.isEnabled()) {
                                    Logger.log(Log.DEBUG, "LoggerPro", "zip traversing files:" + name + ",length=" + file1.length(), null);
                                }
                                if (file1.getName().contains(".gzip")) {
                                    // Existing .gzip files are deleted when under 5 KiB (5120
                                    // bytes) or over 100 MiB. Other files, except the current
                                    // name, are compressed to their name with ".log" removed plus
                                    // ".gzip".
                                    if (file1.length() < 5 * 1024 || file1.length() > 100 * 1024 * 1024) {
                                        file1.delete();
                                    }
                                } else if (!name.equals(currentFileName)) {
                                    File zipFile = new File(dir, name.replaceAll("\\.log", "") + ".gzip");
                                    Logger.gzip(file1, zipFile, true);
                                }
                            } catch (Throwable e) {
                                if (Logger.isEnabled()) {
                                    Logger.error("LoggerPro", "compress file error.", e);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (Logger.isEnabled()) {
                            Logger.error("LoggerPro", "zipFile error.", t);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            // With no writer, handleMessage drops every later line, yet onStart still returns 0.
            fileWriter = null;
            if (Logger.isEnabled()) {
                Logger.error("LoggerPro", "startup LoggerPro error.", e);
            }
        }
        // These lines are queued even when setup failed.
        logLine("SYSTEM", DeviceInfo.getSystemInfo());
        logLine("LOG", "SET_S:{sensor type,time,mDoubleValues,mValues,NMEA}");
        return 0;
    }

    @Override
    public final void onStop() {
        logLine("LOG", "shutdown");
        sendDelayed(1002, 0L);
        // Clearing the instance turns later static log calls into no-ops.
        SensorLogger.instance = null;
    }

    @Override
    public final String getName() {
        return "LoggerPro";
    }

    /**
     * 输出一行日志
     */
    private void logLine(String tag, String message) {
        Handler handler = getHandler();
        if (handler != null) {
            // Before timestamps are added, a line is the tag, a pipe, then the message.
            postLine(tag + "|" + message);
        }
    }

    /**
     * 将待落盘的消息投递进Handler
     */
    private void postLine(String line) {
        Handler handler = getHandler();
        if (handler != null) {
            Message message = handler.obtainMessage(1003);
            message.obj = line;
            message.sendToTarget();
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        int what = msg.what;
        try {
            switch (what) {
                case 1002:
                    if (fileWriter != null) {
                        fileWriter.close();
                        fileWriter = null;
                    }
                    // Pending messages on the handler are cancelled after the close, so lines
                    // queued behind it are not written.
                    Logger.cancelMessages(getHandler());
                    break;
                case 1003:
                    String line = (String) msg.obj;
                    // Empty lines, and lines that arrive while no writer is open, are dropped.
                    if (fileWriter == null || AppUtils.isEmptyString(line)) {
                        break;
                    }

                    lineBuilder.setLength(0);
                    long now = System.currentTimeMillis();
                    // Each line becomes "<yyyyMMdd_HHmmss>,<millis>,<tag>|<message>", with a
                    // newline appended only when the line lacks one.
                    lineBuilder.append(DateFormatCache.getFormat("yyyyMMdd_HHmmss").format(new Date(now)))
                            .append(',').append(now)
                            .append(',').append(line);
                    if (line.charAt(line.length() - 1) != '\n') {
                        lineBuilder.append('\n');
                    }
                    fileWriter.write(lineBuilder.toString());
                    break;

            }
        } catch (Throwable e) {
            if (Logger.isEnabled()) {
                Logger.error("LoggerPro", "handler message error." + msg.what, e);
            }
        }
    }


}
