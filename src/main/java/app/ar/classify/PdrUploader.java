/*
 * Uploads session files from the directory given to init on a background thread, posting each
 * file's bytes separately. Nothing happens until init has set a context and directory, or while
 * offline.
 */
package app.ar.classify;

import android.content.Context;

import java.io.File;

/**
 * Sends the finished PDR session files (.enc, .bak) of the trace folder to TraceFlags.SERVER_URL
 * through the network client while the network is connected, and deletes each one the server takes.
 */
public final class PdrUploader {
    private static Context context;
    private static String dir;
    private static volatile boolean running;

    public static void init(Context ctx, String logDir) {
        context = ctx;
        dir = logDir;
    }

    public static void uploadIfAllowed() {
        if (context == null || AppUtils.isEmptyString(dir) || running || !Logger.isNetworkConnected()) {
            return;
        }
        // Set before the thread starts, so a call during an upload returns at once.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = new File(dir).listFiles();
                    // listFiles gives null when the directory is missing, which becomes an empty
                    // loop.
                    for (File file : files == null ? new File[0] : files) {
                        String name = file.getName();
                        // A file whose post fails is kept and tried again on a later call.
                        if ((name.endsWith(".enc") || name.endsWith(".bak")) && post(file)) {
                            file.delete();
                        }
                    }
                } finally {
                    // Cleared in finally so an exception in the loop does not block every later
                    // upload.
                    running = false;
                }
            }
        }, "th_pdr_upload").start();
    }

    /**
     * Any Throwable from reading or posting is logged and returns false.
     */
    private static boolean post(File file) {
        try {
            new ArLogger.NetworkClient(context, null).post(TraceFlags.SERVER_URL, Logger.readFileBytes(file));
            return true;
        } catch (Throwable e) {
            Logger.error("PdrUploader", "upload " + file.getName(), e);
            return false;
        }
    }
}
