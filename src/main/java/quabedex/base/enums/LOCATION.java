package quabedex.base.enums;

/** Folder a file belongs to: doc (= exe, the docPath), gtc, surveyroot (= incoming), text. */
public enum LOCATION {
	doc, exe, gtc, incoming, surveyroot, text
}
