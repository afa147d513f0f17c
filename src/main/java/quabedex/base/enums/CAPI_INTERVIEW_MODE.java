package quabedex.base.enums;

/** How CAPI interviews are assigned; sample means from assigned respondent ids. */
public enum CAPI_INTERVIEW_MODE {
	sample
}
