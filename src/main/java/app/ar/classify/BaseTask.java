package app.ar.classify;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Observable;

/**
 * A task that runs on a looper: start creates its handler there and calls onStart; stop calls
 * onStop and drops the handler. Results go to its observers.
 */
public abstract class BaseTask extends Observable {

    private volatile Handler handler;

    public int start(Looper looper) {
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                BaseTask.this.handleMessage(msg);
            }
        };
        return onStart(looper);
    }

    public void stop() {
        onStop();
        handler = null;
    }

    /** Stops on the task's own looper after the delay. */
    public void stopDelayed(long delayMillis) {
        Handler h = handler;
        if (h != null) {
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, delayMillis);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    boolean sendDelayed(int what, long delayMillis) {
        Handler h = handler;
        return h != null && h.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void handleMessage(Message message) {
    }

    public abstract int onStart(Looper looper);

    public abstract void onStop();

    public abstract String getName();
}
