package quabedex.base;

import quabedex.base.enums.IDSTATE;

/**
 * A stored case: its respondent id, the start arguments (defines), the data string (the whitelist it ran with), the
 * state of its respondent id (active, cancelled when broken off, finished) and its data (null when none was written).
 */
public class StoredCase {
	private final String respid, arguments, dataString;
	private final IDSTATE state;
	private final CaseData data;

	public StoredCase(String respid, String arguments, String dataString, IDSTATE state, CaseData data) {
		this.respid = respid;
		this.arguments = arguments;
		this.dataString = dataString;
		this.state = state;
		this.data = data;
	}

	public String getRespid() {
		return respid;
	}

	public String getArguments() {
		return arguments;
	}

	public String getDataString() {
		return dataString;
	}

	public IDSTATE getState() {
		return state;
	}

	public CaseData getData() {
		return data;
	}
}
