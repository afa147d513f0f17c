package quabedex.base.enums;

/**
 * When viewing times are written: none; the time of the first or the last visit of a screen, or of all visits added
 * up (in seconds).
 */
public enum OCCURENCE {
	none, first, last, all
}
