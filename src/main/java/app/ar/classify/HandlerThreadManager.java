/*
 * Shares named HandlerThreads by reference count. acquire starts a thread on the first request for
 * a name and counts later requests; releaseDelayed counts down and, at zero, drops the name and
 * quits the thread through AppUtils.quitAfter, waiting for the latest deadline left by earlier
 * delayed releases. The methods that touch the maps are synchronized on the class, so the three
 * maps change together.
 */
package app.ar.classify;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.concurrent.ConcurrentHashMap;

public final class HandlerThreadManager {
    private static ConcurrentHashMap<String, HandlerThread> threads = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Integer> refCounts = new ConcurrentHashMap<>();
    /**
     * Per name, the latest time in milliseconds before which a final release must not quit the
     * thread.
     */
    private static ConcurrentHashMap<String, Long> deadlines = new ConcurrentHashMap<>();

    public static synchronized HandlerThread acquire(String name) {
        return getOrCreate(name);
    }

    private static synchronized HandlerThread getOrCreate(String name) {
        HandlerThread thread;
        if ((thread = threads.get(name)) == null) {
            // 第一次创建
            (thread = new HandlerThread(name, Process.THREAD_PRIORITY_DEFAULT)).start();
            threads.put(name, thread);
            refCounts.put(name, 1);
        } else {
            // 增加计数
            refCounts.put(name, refCounts.get(name) + 1);
        }
        return thread;
    }

    public static void release(String name) {
        releaseDelayed(name, 0);
    }

    public static synchronized void releaseDelayed(String name, long delay) {
        // Releasing a name that is not held is ignored.
        if (!refCounts.containsKey(name)) {
            return;
        }
        int refCount;
        if ((refCount = refCounts.get(name) - 1) == 0){
            refCounts.remove(name);
            HandlerThread thread = threads.remove(name);
            long quitDelay = delay;
            if (deadlines.containsKey(name)){
                // Example: with count 2, releaseDelayed(name, 500) at t=1000 stores deadline 1500;
                // release(name) at t=1200 then quits after max(0, 300) = 300 ms.
                quitDelay = Math.max(delay, deadlines.remove(name) - System.currentTimeMillis());
            }
            AppUtils.quitAfter(thread, null, quitDelay);
        } else {
            refCounts.put(name, refCount);
            if (delay != 0){
                long deadline = 0;
                if (deadlines.containsKey(name)){
                    deadline = deadlines.get(name);
                }
                deadlines.put(name, Math.max(System.currentTimeMillis() + delay, deadline));
            }
        }
    }

    public static synchronized void post(String name, Runnable runnable){
        // Acquiring and releasing around the post keeps the thread alive when others hold it; when
        // none do, it is quit right after posting.
        final HandlerThread thread = acquire(name); // 增加计数
        Logger.post(new Handler(thread.getLooper()), runnable, 0);
        releaseDelayed(name, 0); // 减少计数
    }
}
