package de.jalvivan.q.webcati;

/**
 * The address label lists of the CATI interviews, kept up to date by their own thread.
 */
public interface AddressLabellists {

	Thread getThread();
}
