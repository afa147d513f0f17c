package quabedex.base;

/** Identifies the stored data of one respondent. */
public class DataIdentifier {
	public final String respid;

	public DataIdentifier(String respid) {
		this.respid = respid;
	}
}
