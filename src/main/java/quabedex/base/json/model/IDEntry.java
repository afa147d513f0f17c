package quabedex.base.json.model;

/** A respondent id of a survey and the interviewer it is assigned to. */
public class IDEntry {
	public String respid, interviewer;
}
