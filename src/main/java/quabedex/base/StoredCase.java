package quabedex.base;

/** A stored case: its respondent id, the start arguments (defines) and the data string. */
public class StoredCase {
	private final String respid, arguments, dataString;

	public StoredCase(String respid, String arguments, String dataString) {
		this.respid = respid;
		this.arguments = arguments;
		this.dataString = dataString;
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
}
