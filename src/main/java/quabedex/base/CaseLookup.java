package quabedex.base;

import quabedex.base.enums.IDSTATE;

/** A respondent id's lookup at survey start: filled in by RessourceAccess.lookupCase. */
public class CaseLookup {
	public String respId;
	/** 1: checks of the single-use mode apply, 2: fresh cases only. */
	public int accessMode;
	public boolean valid;
	public IDSTATE state;
	public long caseNumber;
}
