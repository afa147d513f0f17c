package quabedex.base;

/**
 * Named number format of an open numeric entry.
 */
public abstract class NumFormat implements NamedItem {
	private final String name;

	protected NumFormat(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
