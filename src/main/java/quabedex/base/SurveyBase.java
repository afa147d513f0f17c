package quabedex.base;

import quabedex.base.json.model.SurveySettings;

/**
 * The survey and case a Navigator is built for: names, ids, log and resource access.
 */
public interface SurveyBase {
	ScriptLog getLog();

	RessourceAccess getResources();

	RessourceAccess getPreloadAccess();

	RessourceAccess getAccess(SurveySettings settings);

	String getSurveyName();

	String getRespondentId();

	String getCaseId();
}
