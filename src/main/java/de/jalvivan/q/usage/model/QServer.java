package de.jalvivan.q.usage.model;

/**
 * A server or device on which cases of a company ran.
 */
public final class QServer {

	private final String id;

	public QServer(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
