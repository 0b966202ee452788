/*
 * Holds a load's target weakly and tells a stream copy when to stop: isInterrupted reads the
 * running thread's interrupt flag, and isStale turns true once the target is collected. runTask
 * chooses where a Runnable runs.
 */
package app.lib.loader.core;

import android.os.Handler;

import app.lib.loader.utils.CopyListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * A load for a target that is held weakly. A stream copy asks it whether to go on and posts its
 * progress through it.
 */
public class LoadTask implements CopyListener {

    public final boolean uninterruptible;
    public final ProgressListener progressListener;
    public final Handler handler;
    public final Executor dispatcher;
    private final Reference<Object> target;

    public LoadTask(Object target, boolean uninterruptible, ProgressListener progressListener, Handler handler, Executor dispatcher) {
        // The reference is weak, so this task never keeps the target alive; a null target is stale
        // from the start.
        this.target = new WeakReference<>(target);
        this.uninterruptible = uninterruptible;
        this.progressListener = progressListener;
        this.handler = handler;
        this.dispatcher = dispatcher;
    }

    /** The load runs on the calling thread, so its interrupt flag tells. */
    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public boolean isStale() {
        return target.get() == null;
    }

    public static void runTask(Runnable r, boolean sync, Handler handler, Executor dispatcher) {
        // sync wins over a handler, and the dispatcher is used only when sync is false and handler
        // is null.
        if (sync) {
            r.run();
        } else if (handler != null) {
            handler.post(r);
        } else {
            dispatcher.execute(r);
        }
    }
}
