package quabedex.html.qview;

import java.io.PrintWriter;

import quabedex.base.DataEntity;
import quabedex.base.DataEntityCollection;
import quabedex.base.HtmlBuffer;
import quabedex.base.RessourceAccess;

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

	/** writes the content as a page of the interview template (templates/gui/emptyqpage.html), or alone without one */
	public static void writePage(RessourceAccess access, String content, PrintWriter writer) {
		HtmlBuffer page = access.readTemplate(null, "gui/emptyqpage.html");
		if (page == null) {
			writer.print(content);
			return;
		}
		DataEntityCollection values = new DataEntityCollection();
		values.add(new DataEntity("@content", content));
		values.add(new DataEntity("@dummy", ""));
		new Template(page).fill(values).writeTo(writer);
	}
}
