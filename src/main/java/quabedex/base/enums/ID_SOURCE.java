package quabedex.base.enums;

/** Where the respondent ids of a survey come from; null means the survey's own files. */
public enum ID_SOURCE {
	database
}
