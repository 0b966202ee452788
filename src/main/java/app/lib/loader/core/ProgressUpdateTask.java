/*
 * Fixes the task and both counts at construction, so each step reports its own numbers; run reads
 * the listener from the task when it executes.
 */
package app.lib.loader.core;

/**
 * Passes one progress step of a load to its listener.
 */
public class ProgressUpdateTask implements Runnable {

    private final LoadTask task;
    private final int current;
    private final int total;

    public ProgressUpdateTask(LoadTask task, int current, int total) {
        this.task = task;
        this.current = current;
        this.total = total;
    }

    @Override
    public void run() {
        task.progressListener.onProgressUpdate(current, total);
    }
}
