/*
 * Runs as a background thread that drains a queue of text lines into a buffered file writer and
 * adds no separators of its own. The starter sets running to true before starting the thread and
 * sets it to false to stop it. The loop then keeps writing until the queue is empty, then flushes
 * and closes the writer.
 */
package app.ar.classify;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AsyncFileWriter implements Runnable {
    /**
     * Volatile so that a stop set on another thread is seen by the loop.
     */
    volatile boolean running = false;
    private final Writer writer;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public AsyncFileWriter(File file) throws IOException {
        this.writer = new BufferedWriter(new FileWriter(file));
    }

    @Override
    public final void run() {
        // Keeps draining the queue until stopped and nothing is left to write.
        while (this.running || this.queue.size() != 0) {
            try {
                String line;
                // Waits at most 100 microseconds per poll, so a cleared running flag is noticed
                // promptly; empty lines are skipped.
                if ((line = this.queue.poll(100L, TimeUnit.MICROSECONDS)) == null || line.length() == 0) continue;
                try {
                    this.writer.write(line);
                    continue;
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                continue;
            }
        }
        try {
            this.writer.flush();
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        finally {
            AppUtils.closeQuietly(this.writer);
        }
    }
}
