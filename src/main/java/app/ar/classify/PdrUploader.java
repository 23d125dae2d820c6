package app.ar.classify;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the finished PDR session files (*.enc, *.bak) of the trace directory to TraceFlags.SERVER_URL
 * while the network is connected, one upload run at a time, off the caller's thread. Each file is
 * deleted once the server has taken it.
 */
final class PdrUploader {
    private static volatile Context context;
    private static volatile String dir;
    private static final AtomicBoolean running = new AtomicBoolean(false);

    static void init(Context context, String dir) {
        PdrUploader.context = context;
        PdrUploader.dir = dir;
    }

    static void uploadIfAllowed() {
        final Context ctx = context;
        final String path = dir;
        if (ctx == null || TextUtils.isEmpty(path) || !Logger.isNetworkConnected()) {
            return;
        }
        if (!running.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = new File(path).listFiles();
                    if (files == null) {
                        return;
                    }
                    HttpClient client = new ArLogger.NetworkClient(ctx, ctx.getPackageName());
                    for (File file : files) {
                        String name = file.getName();
                        if (!file.isFile() || !(name.endsWith(".enc") || name.endsWith(".bak"))) {
                            continue;
                        }
                        try {
                            client.post(TraceFlags.SERVER_URL, Logger.readFileBytes(file));
                            file.delete();
                        } catch (Exception e) {
                            Logger.error("#GRIND#PdrUploader", "upload " + name + " failed", e);
                        }
                    }
                } finally {
                    running.set(false);
                }
            }
        }, "pdr_upload").start();
    }
}
