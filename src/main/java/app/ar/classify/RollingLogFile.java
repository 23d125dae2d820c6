/*
 * Owns one append-mode log file plus a text buffer. flush encodes the buffer, optionally through
 * RecordCipher, and writes it. Past a size limit it rotates the file by renaming it and reopening
 * one under the same name. If the directory or stream cannot be created, stream stays null and
 * callers treat the file as closed.
 */
package app.ar.classify;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RollingLogFile {
    String fileName;
    boolean encrypt;
    BufferedOutputStream stream;
    StringBuilder buffer;
    private byte[] lock = new byte[0];
    private File file;
    String dir;

    public RollingLogFile(String dir, String fileName) {
        super();
        this.dir = dir;
        this.fileName = fileName;
        this.encrypt = true;
        this.open();
    }

    private void open() {
        try {
            File file;
            if ((file = new File(this.dir)).exists() || file.mkdirs()) {
                this.file = new File(this.dir, this.fileName);
                this.stream = new BufferedOutputStream(new FileOutputStream(this.file, true), 5120);
                // Capacity 15376 is 16 characters above the 15360 threshold at which LogHandler
                // flushes.
                this.buffer = new StringBuilder(15376);
            }
        }
        catch (Throwable throwable) {
            this.stream = null;
        }
    }

    final void flush() {
        synchronized (this.lock) {
            if (this.buffer == null || this.buffer.length() == 0 || this.stream == null) {
                return;
            }
            try {
                // Unencrypted text uses the platform default charset, while RecordCipher encodes
                // GBK.
                byte[] bytes = this.encrypt ? RecordCipher.encrypt(this.buffer.toString()) : this.buffer.toString().getBytes();
                this.stream.write(bytes);
                // Rotates the file once it grows past 700 KB.
                if (this.file != null && this.file.length() > 716800L) {
                    String suffix = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH).format(new Date());
                    // The rotated name always ends in .enc, whatever the encrypt setting.
                    this.file.renameTo(new File(this.file.getAbsolutePath() + "_To_" + suffix + ".enc"));
                    if (this.stream != null) {
                        try {
                            this.stream.close();
                        }
                        catch (IOException iOException) {
                        }
                    }
                    this.stream = null;
                    // After a successful rename, reopening under the old name starts a new empty
                    // file.
                    this.open();
                }
            }
            catch (Throwable throwable) {}
            // Runs even after a write error, so text that failed to write is dropped rather than
            // retried.
            this.buffer.setLength(0);
        }
    }
}
