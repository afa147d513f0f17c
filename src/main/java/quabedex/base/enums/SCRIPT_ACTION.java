package quabedex.base.enums;

/**
 * Action words of action blocks; if, for, foreach and while carry a trailing underscore.
 */
public enum SCRIPT_ACTION {
	if_, for_, foreach_, while_, unknown
}
