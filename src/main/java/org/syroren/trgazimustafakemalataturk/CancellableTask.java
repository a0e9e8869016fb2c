package org.syroren.trgazimustafakemalataturk;

/**
 * A background task that can be cancelled. AsyncTask subclasses fulfil it with their own
 * cancel(boolean).
 */
public interface CancellableTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
