package quabedex.base.enums;

/**
 * Post-editing mode of a survey.
 */
public enum POSTEDIT {
	none
}
