package quabedex.base.enums;

/** Output format of a table made by the GTC application, with the extension of its file. */
public enum GTC_RESULT {
	html("html"), exceloutashtml("xls"), officeexport("csv"), printfilepdf("pdf");

	public final String extension;

	GTC_RESULT(String extension) {
		this.extension = extension;
	}
}
