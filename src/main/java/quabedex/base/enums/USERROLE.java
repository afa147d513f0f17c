/*
 * Back-office roles, each with a display name and the list of rights it grants; grants() checks
 * one right.
 */
package quabedex.base.enums;

import java.util.Arrays;
import java.util.List;

/** Role of a back-office user and the rights it grants. */
public enum USERROLE {
	/**
	 * admin takes USERRIGHT.values(), so it grants every right, including rights added to
	 * USERRIGHT.
	 */
	admin("Administrator", USERRIGHT.values()),
	interviewer("Interviewer", USERRIGHT.usecapi),
	translator("Translator", USERRIGHT.translate);

	private final String description;
	private final List<USERRIGHT> rights;

	USERROLE(String description, USERRIGHT... rights) {
		this.description = description;
		this.rights = Arrays.asList(rights);
	}

	public String getDescription() {
		return description;
	}

	public boolean grants(USERRIGHT right) {
		return rights.contains(right);
	}
}
