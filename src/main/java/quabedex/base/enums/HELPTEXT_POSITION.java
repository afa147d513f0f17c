package quabedex.base.enums;

/**
 * Where help texts are shown.
 */
public enum HELPTEXT_POSITION {
	template
}
