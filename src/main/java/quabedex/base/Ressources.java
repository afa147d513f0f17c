package quabedex.base;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Texts and HTML helpers of the GUI. texts, strings, messages, labels and bundle are one text table, filled from
 * appRoot/res at start-up. element, createElement, createTag, htmlElement, wrap and wrapInElement build the same
 * element; elementFor and htmlElementFor a label for an input; cssClass, cssClassName and cssClasses give class names.
 */
public final class Ressources {
	public static RessourceMap current;
	public static final RessourceMap texts = new RessourceMap(null), strings = texts, messages = texts, labels = texts,
			bundle = texts;
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final Pattern respIdPattern = Pattern.compile("[A-Za-z0-9_-]+");
	private static final String RELEASE = "2812";

	public enum CSS_CLASS {
		ACTIVE, CLICKABLE_AREA, DEFAULT_TABLE, DOWNLOADABLE, EDITABLE, ERROR_MSG, FILENAME, INACTIVE, INFO_MSG, MENU_BUTTON,
		MENU_BUTTON_INACTIVE, NONE, QUOTA_BAR, QUOTA_BAR_BACK, QUOTA_BAR_FRONT, QUOTA_DESC, QUOTA_FULL, QUOTA_ID,
		QUOTA_OVERFULL, QUOTA_TARGET, QUOTA_UNDERFULL, REFRESHABLE, SCRIPTCHECK_ERROR, SCRIPTCHECK_TABLE,
		SCRIPTCHECK_WARNING, SERVER_UPLOAD_TABLE, STATISTICS_ABSOLUTE, STATISTICS_DESC, STATISTICS_PERCENT,
		STATISTICS_TABLE, SUCCESS_MSG, TITLE_INFO, USER_TABLE, WARNING_MSG
	}

	public enum DOM_ELEMENT {
		DIV, LABEL, SPAN
	}

	public enum MSG_TYPE {
		ERROR, INFO, WARNING
	}

	public enum PAGE {
		ADMINTEMPL, CONTENTFRAME
	}

	/** Answers of a survey transfer to another server or a device. */
	public enum SU_RETURN_CODE {
		ACK, ACTIVE, NACK, NEXT_CASE, NO_ACCESS, SERVER_CONNECT_ERROR, SURVEY_ACTIVE, SURVEY_EXISTS, TRANSFER_ERROR,
		TRANSFER_FINISHED
	}

	public enum VARINC_TYPE {
		LEGACY, NORMAL
	}

	public static String cssClass(CSS_CLASS cssClass) {
		return cssClass.name().toLowerCase();
	}

	public static String cssClassName(CSS_CLASS cssClass) {
		return cssClass(cssClass);
	}

	public static String cssClasses(CSS_CLASS... cssClasses) {
		StringBuilder names = new StringBuilder();
		for (CSS_CLASS cssClass : cssClasses) {
			names.append(names.length() == 0 ? "" : " ").append(cssClass(cssClass));
		}
		return names.toString();
	}

	private static String tag(DOM_ELEMENT element, String attribute, String content, CSS_CLASS cssClass) {
		String name = element.name().toLowerCase();
		return "<" + name + attribute + " class=\"" + cssClass(cssClass) + "\">" + content + "</" + name + ">";
	}

	public static String element(DOM_ELEMENT element, String content, CSS_CLASS cssClass) {
		return tag(element, "", content, cssClass);
	}

	public static String createElement(DOM_ELEMENT element, String content, CSS_CLASS cssClass) {
		return element(element, content, cssClass);
	}

	public static String createTag(DOM_ELEMENT element, String content, CSS_CLASS cssClass) {
		return element(element, content, cssClass);
	}

	public static String htmlElement(DOM_ELEMENT element, String content, CSS_CLASS cssClass) {
		return element(element, content, cssClass);
	}

	public static String wrap(DOM_ELEMENT element, String content, CSS_CLASS cssClass) {
		return element(element, content, cssClass);
	}

	public static String wrapInElement(DOM_ELEMENT element, String content, CSS_CLASS cssClass) {
		return element(element, content, cssClass);
	}

	public static String wrapInElementWithId(DOM_ELEMENT element, String content, CSS_CLASS cssClass, String id) {
		return tag(element, " id=\"" + id + "\"", content, cssClass);
	}

	public static String elementFor(DOM_ELEMENT element, String content, CSS_CLASS cssClass, String forId) {
		return tag(element, " for=\"" + forId + "\"", content, cssClass);
	}

	public static String htmlElementFor(DOM_ELEMENT element, String content, CSS_CLASS cssClass, String forId) {
		return elementFor(element, content, cssClass, forId);
	}

	/** Name of the exported viewing-time variable of a screen; the var-inc file lists names ending in ".duration". */
	public static String durationVarName(String screen) {
		return screen + ".duration";
	}

	public static String getSurveyHeader(String survey) {
		return "Survey " + survey;
	}

	public static String getVersionInfo() {
		return "Release " + RELEASE;
	}

	public static String getBuildInfo() {
		return "Created " + timestampFormat.format(new java.util.Date());
	}

	/** First line of a written text file; lines starting with "//" are comments. */
	public static String getTextHeader() {
		return "// " + getVersionInfo();
	}
}
