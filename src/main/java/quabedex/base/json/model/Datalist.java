package quabedex.base.json.model;

import java.io.File;

/**
 * The datalist of a numeric question: where its selectable items come from.
 */
public class Datalist {
	private String source;

	public String getSource() {
		return source;
	}

	/** the name the list is stored and looked up by (readfromdatalist): the source's file name less its extension */
	public String getName() {
		return new File(source).getName().replaceFirst("\\.[^.]*$", "");
	}
}
