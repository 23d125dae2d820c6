/*
 * Writes UTF-8 text to a stream opened by init, which must run before write. When the file grows
 * past maxBytes it is renamed aside and a fresh file opens at the base path.
 */
package app.ar.classify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Appends text to the base file; past the size limit it moves to base_N + suffix and a new one starts. */
public final class RollingFileWriter {
    private final File base;
    private long maxBytes;
    private String suffix;
    private File file;
    private OutputStream out;
    private int rolled;

    public RollingFileWriter(File base) {
        this.base = base;
    }

    public void init(long maxBytes, String suffix, boolean append) throws IOException {
        this.maxBytes = maxBytes;
        this.suffix = suffix;
        File dir = base.getParentFile();
        // Missing parent directories are created first; failure stops init with an IOException.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        file = base;
        out = new FileOutputStream(file, append);
    }

    public void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // The size is checked after writing, so a rolled file can exceed maxBytes by up to one
        // text.
        if (file.length() > maxBytes) {
            out.close();
            // With base "log" and suffix ".txt" the rolled files are log_1.txt, log_2.txt and so
            // on; file still names the base path, so the next stream recreates it empty.
            file.renameTo(new File(base.getPath() + "_" + (++rolled) + suffix));
            out = new FileOutputStream(file, false);
        }
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
