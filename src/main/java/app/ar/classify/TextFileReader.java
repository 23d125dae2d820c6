package app.ar.classify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** Reads a text file line by line. */
public final class TextFileReader {
    public interface Callback {
        void onLine(String line);
    }

    /** Read errors are logged; the lines read before them have been handed on. */
    public static void read(File file, Callback callback) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                callback.onLine(line);
            }
        } catch (Exception e) {
            Logger.error("TextFileReader", "read " + file, e);
        }
    }
}
