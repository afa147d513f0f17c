package quabedex.base;

/**
 * The target a finished interview is forwarded to.
 */
public class ForwardTarget {
	private final String url;

	public ForwardTarget(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
