/*
 * ProgressUpdateTask calls this with the listener that its LoadTask holds.
 */
package app.lib.loader.core;

/**
 * Hears how many bytes of a load have been copied so far, out of the total.
 */
public interface ProgressListener {

    void onProgressUpdate(int current, int total);
}
