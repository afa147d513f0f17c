package de.jalvivan.q.background;

/**
 * The server's background job; BackgroundWorker is the implementation.
 */
public interface Worker extends Runnable {
}
