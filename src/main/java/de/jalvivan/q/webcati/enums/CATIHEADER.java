package de.jalvivan.q.webcati.enums;

/**
 * Header variables of CATI address data; inactive ones are deprecated.
 */
public enum CATIHEADER {
	;

	private boolean active;

	public boolean isActive() {
		return active;
	}

	/** the header of the name, or null */
	public static CATIHEADER fromName(String name) {
		for (CATIHEADER header : values()) {
			if (header.name().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}
}
