package quabedex.base;

/** One change a screen applies to a page element: the element id, the kind of change and its value. */
public class ChangeEntry {
	public final String id;
	public final byte type;
	public final String value;

	public ChangeEntry(String id, byte type, String value) {
		this.id = id;
		this.type = type;
		this.value = value;
	}
}
