package quabedex.base.enums;

/**
 * Type of a JSON data entry: s is a string.
 */
public enum DATATYPE {
	s
}
