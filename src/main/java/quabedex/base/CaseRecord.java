package quabedex.base;

import quabedex.base.enums.IDSTATE;

/** A stored case as the interview restore reads it; the same data as StoredCase under other names. */
public class CaseRecord extends StoredCase {
	public CaseRecord(String respid, String arguments, String dataString, IDSTATE state, CaseData data) {
		super(respid, arguments, dataString, state, data);
	}

	public String getKeyDefinition() {
		return getArguments();
	}

	public String getValueString() {
		return getDataString();
	}
}
