package quabedex.base.json.model;

import quabedex.base.enums.MIXEDMODE;

/**
 * A respondent id of a survey (an entry of <survey>/ids.json): the interviewer it is assigned to, the hash
 * (CryptoUtil.hash) of its password, and the interview mode its cases are bound to; null for none.
 */
public class IDEntry {
	public String respid, interviewer, password;
	public MIXEDMODE mixedMode;
}
