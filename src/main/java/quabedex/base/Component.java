package quabedex.base;

/**
 * A named component of the survey with its text and header (component / generalheader).
 */
public class Component implements NamedItem {
	private final String name;
	private final String text;
	private String header;

	public Component(String name, String text) {
		this.name = name;
		this.text = text;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
