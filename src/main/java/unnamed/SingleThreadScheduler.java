/*
 * A process-wide scheduled executor with one core thread, created lazily by the holder class on
 * the first getInstance call.
 */
package unnamed;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public final class SingleThreadScheduler extends ScheduledThreadPoolExecutor {

    public static final class InstanceHolder {
        public static final SingleThreadScheduler INSTANCE = new SingleThreadScheduler();

        public static SingleThreadScheduler getInstance() {
            return INSTANCE;
        }
    }

    public SingleThreadScheduler() {
        // DiscardPolicy drops tasks the executor rejects, for example after shutdown, instead of
        // throwing RejectedExecutionException.
        super(1, new ThreadPoolExecutor.DiscardPolicy());
    }

    public static SingleThreadScheduler getInstance() {
        return InstanceHolder.getInstance();
    }
}
