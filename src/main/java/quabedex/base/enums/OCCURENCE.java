package quabedex.base.enums;

/**
 * When viewing times are written.
 */
public enum OCCURENCE {
	none
}
