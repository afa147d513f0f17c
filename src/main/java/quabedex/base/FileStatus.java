package quabedex.base;

/** The encoding of a survey text file and how it was found: 1 checked, 2 detected automatically. */
public class FileStatus {
	public final String encoding;
	public final int source;

	public FileStatus(String encoding, int source) {
		this.encoding = encoding;
		this.source = source;
	}
}
