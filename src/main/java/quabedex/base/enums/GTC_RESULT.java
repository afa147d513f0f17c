package quabedex.base.enums;

/** Output format of a table made by the GTC application. */
public enum GTC_RESULT {
	html, exceloutashtml, officeexport, printfilepdf
}
