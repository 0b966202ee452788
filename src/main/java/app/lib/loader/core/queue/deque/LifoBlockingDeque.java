/*
 * offer puts items at the head, so takes from the head come newest first.
 */
package app.lib.loader.core.queue.deque;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A blocking queue that hands out the newest offered element first.
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }
}
