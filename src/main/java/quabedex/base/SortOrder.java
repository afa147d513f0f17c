package quabedex.base;

/**
 * A named order for labels or screens.
 */
public abstract class SortOrder implements NamedItem {
	private final String name;

	protected SortOrder(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
