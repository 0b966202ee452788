/*
 * FIFO takes the oldest queued task first, LIFO the newest.
 */
package app.lib.loader.core.queue;

/**
 * The order in which queued tasks are taken.
 */
public enum ProcessingOrder {
    FIFO, LIFO
}
