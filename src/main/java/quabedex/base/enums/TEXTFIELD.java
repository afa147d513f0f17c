package quabedex.base.enums;

/**
 * Source of an export text or title: custom is a text given in the script.
 */
public enum TEXTFIELD {
	custom
}
