package app.ar.classify;

import java.io.File;

/**
 * Where the DR engine writes its log: "pdr" under the app's external files dir "data".
 */
public final class PdrPaths {
    public static String logDir = new File(AppContext.getAppContext().getExternalFilesDir("data"), "pdr").getPath();
}
