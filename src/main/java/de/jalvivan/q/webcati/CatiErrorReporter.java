package de.jalvivan.q.webcati;

import de.jalvivan.q.exceptions.CatiRequestFailedException;

/**
 * Reports failed CATI requests.
 */
public class CatiErrorReporter {

	public static void report(CatiRequestFailedException e) {
		throw new UnsupportedOperationException("gap: [H]");
	}
}
