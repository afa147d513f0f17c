package quabedex.base;

/** A stored case as the interview restore reads it; the same data as StoredCase under other names. */
public class CaseRecord extends StoredCase {
	public CaseRecord(String respid, String arguments, String dataString) {
		super(respid, arguments, dataString);
	}

	public String getKeyDefinition() {
		return getArguments();
	}

	public String getValueString() {
		return getDataString();
	}
}
