package de.jalvivan.q.usage.model;

/**
 * A survey whose cases are counted for the usage report.
 */
public final class Survey {

	private final String name;

	public Survey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
