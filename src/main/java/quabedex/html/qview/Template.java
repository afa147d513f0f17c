package quabedex.html.qview;

import quabedex.base.DataEntityCollection;
import quabedex.base.HtmlBuffer;

/**
 * An HTML page whose @name placeholders are filled from a DataEntityCollection.
 */
public final class Template {

	private final HtmlBuffer page;

	public Template(HtmlBuffer page) {
		this.page = page;
	}

	public HtmlBuffer fill(DataEntityCollection data) {
		return page.replaceVariables(data);
	}
}
