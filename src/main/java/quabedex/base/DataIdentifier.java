package quabedex.base;

/** Identifies the stored data of one respondent: its case stored with data. */
public class DataIdentifier {
	public final String respid, lfd;

	public DataIdentifier(String respid, String lfd) {
		this.respid = respid;
		this.lfd = lfd;
	}
}
