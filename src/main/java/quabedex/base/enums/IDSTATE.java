package quabedex.base.enums;

/** State of a respondent id: never started, running, interrupted, or unknown. */
public enum IDSTATE {
	fresh, active, cancelled, undef
}
