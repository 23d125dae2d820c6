/*
 * Base for components that are started once on a caller's Handler and stopped later, with listener
 * fan-out. start and stop each guard against repeated calls, record or clear the handler, and wrap
 * the subclass hooks onStart and onStop so a throwing hook is only logged. Subclasses send events
 * to every registered DataListener2 through dispatch.
 */
package app.ar.classify;

import android.content.Context;
import android.os.Handler;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LifecycleComponent {
    public boolean started;
    protected Handler handler;
    protected Context context;
    private CopyOnWriteArrayList<DataListener2> listeners;

    protected LifecycleComponent(Context context) {
        this.started = false;
        this.context = context;
        this.listeners = new CopyOnWriteArrayList<>();
    }
    /**
     * started is set before onStart runs, so if onStart throws, the component still counts as
     * started and keeps the handler; a later stop will still call onStop.
     */
    public void start(Handler handler) {
        if (this.started) {
            return;
        }
        this.started = true;
        TraceLog.logInfo(this.getTag(), "startup");
        this.handler = handler;
        try {
            this.onStart();
        } catch (Throwable e) {
            TraceLog.logException(this.getTag(), "startup error!", e);
        }
    }

    public final void stop() {
        if (!this.started) {
            return;
        }
        this.started = false;
        try {
            this.onStop();
        } catch (Throwable e) {
            TraceLog.logException(this.getTag(), "shutdown error!", e);
        }
        this.handler = null;
        TraceLog.logInfo(this.getTag(), "shutdown");
    }

    public final void addListener(DataListener2 listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * A null argument clears every listener instead of being ignored.
     */
    public final void removeListener(DataListener2 listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        } else {
            this.listeners.clear();
        }
    }

    /**
     * The CopyOnWriteArrayList iterator walks a snapshot, so listeners added or removed during a
     * callback do not affect this pass.
     */
    protected final void dispatch(DataInfoBase event) {
        Iterator<DataListener2> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onEvent(event);
        }
    }

    protected abstract String getTag();

    protected abstract void onStart();

    protected abstract void onStop();
}
