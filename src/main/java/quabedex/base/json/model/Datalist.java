package quabedex.base.json.model;

/**
 * The datalist of a numeric question: where its selectable items come from.
 */
public class Datalist {
	private String source;

	public String getSource() {
		return source;
	}
}
