package quabedex.base.enums;

/** A right a user role grants. */
public enum USERRIGHT {
	createsurvey, editdatasets, editquota, editsurvey, editusers, exportdata, license, translate, usecapi, viewreporting, viewserverstatus
}
