package quabedex.base.enums;

/**
 * Which answers of a grid are reported as errors.
 */
public enum GRIDERRORTYPE {
	nomissing, all
}
