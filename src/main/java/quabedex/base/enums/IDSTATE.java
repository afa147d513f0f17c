package quabedex.base.enums;

/** State of a respondent id: never started, running, interrupted, finished, or unknown. */
public enum IDSTATE {
	fresh, active, cancelled, finished, undef
}
