package quabedex.base;

/**
 * A chapter tag: the optional chapter name and its tag.
 */
public class TagEntry implements NamedItem {
	private final String name;
	private final String value;

	public TagEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
