/*
 * Timer task that quits the given HandlerThread, then cancels its owning Timer so the one-shot
 * timer thread created by AppUtils.quitAfter ends; errors are logged only when Logger is enabled.
 */
package app.ar.classify;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Timer;
import java.util.TimerTask;

final class ReleaseTask extends TimerTask {
    private HandlerThread thread;
    private Handler handler;
    private boolean done;
    private Timer timer;

    ReleaseTask(HandlerThread thread, Handler handler, Timer timer) {
        this.thread = thread;
        this.handler = handler;
        this.done = false;
        this.timer = timer;
    }

    @Override
    public final void run() {
        try {
            AppUtils.quitThread(thread);
            if (timer != null)
                timer.cancel();
        } catch (Throwable e) {
            if (Logger.isEnabled()) {
                Logger.log("HandlerThreadUtil", "timertask error.", e);
            }
        }
    }
}
