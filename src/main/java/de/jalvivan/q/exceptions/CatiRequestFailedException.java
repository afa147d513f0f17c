package de.jalvivan.q.exceptions;

import quabedex.base.Navigator;

/**
 * A request to the CATI server failed while a case was running.
 */
public class CatiRequestFailedException extends RuntimeException {

	private final Navigator navigator;
	private final String details;

	public CatiRequestFailedException(Navigator navigator, String message, String details) {
		super(message);
		this.navigator = navigator;
		this.details = details;
	}

	public final Navigator getNavigator() {
		return navigator;
	}

	/** the text shown to the respondent */
	public final String getDetails() {
		return details;
	}

	public final String getUserMessage() {
		return details;
	}
}
