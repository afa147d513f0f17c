package de.jalvivan.q.webcati;

/**
 * Another name of CatiErrorReporter.
 */
public final class CatiErrors extends CatiErrorReporter {
}
