package app.ar.classify;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the finished PDR session files (.enc, .bak) of the trace folder to TraceFlags.SERVER_URL
 * while the network is connected, and deletes each one the server takes. The system property
 * "pdr.upload.url", when set, stands for the server address.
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
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = new File(dir).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        String name = file.getName();
                        if ((name.endsWith(".enc") || name.endsWith(".bak")) && post(file)) {
                            file.delete();
                        }
                    }
                } finally {
                    running = false;
                }
            }
        }, "th_pdr_upload").start();
    }

    private static boolean post(File file) {
        HttpURLConnection connection = null;
        FileInputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("pdr.upload.url", TraceFlags.SERVER_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            OutputStream out = connection.getOutputStream();
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Throwable e) {
            Logger.error("PdrUploader", "upload " + file.getName(), e);
            return false;
        } finally {
            AppUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
