package app.lib.loader.utils;

/**
 * The task that a stream copy reports to. Every one is a LoadTask.
 */
public interface CopyListener {
}
