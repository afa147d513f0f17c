package quabedex.base.json;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AnswerCount;
import quabedex.base.CaseRecord;
import quabedex.base.DataEntity;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.SurveyStats;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.misc.EmptyChecks;
import quabedex.html.server.SurveyServer;

/** Builds JSON documents of survey data for the reporting client. */
public class JSONCreator {
	private final SurveyServer server;

	public JSONCreator(SurveyServer server) {
		this.server = server;
	}

	/**
	 * The document, or null when it cannot be built (unknown survey or document, a condition without '='): quotas (the
	 * quotas the login sees), statistics (the counts of the statistics page by label) or data (the finished cases stored
	 * with data: lfd, respid, their answers and the variables additionalVars names (',' or blanks between them); with the
	 * condition name=value only the cases whose variable has that value). The data file and language are not used.
	 */
	public HtmlBuffer createDocument(String survey, String document, String dataFile, String condition,
			String additionalVars, String languageFile, LoginID login) {
		RessourceAccess access = server.getPrimaryAccess();
		String[] filter = EmptyChecks.isEmpty(condition) ? null : condition.split("=", 2);
		if (access.getSurveySettings(survey) == null || filter != null && filter.length < 2) {
			return null;
		}
		Object json;
		if (document.equals("quotas")) {
			json = access.getQuotas(survey, login.getUid());
		} else if (document.equals("statistics")) {
			ReportingConfig config = access.getReportingConfig(survey);
			SurveyStats stats = new SurveyStats(config == null ? new ReportingConfig() : config);
			stats.evaluate(access.readStatistics(survey));
			Map<String, Object> counts = new LinkedHashMap<>();
			counts.put("overview", counts(stats.getOverview()));
			counts.put("cancelled", counts(stats.getCancelled()));
			counts.put("completed", counts(stats.getCompleted()));
			json = counts;
		} else if (document.equals("data")) {
			List<String> extra = additionalVars == null ? List.of() : Arrays.asList(additionalVars.split("[,\\s]+"));
			List<Map<String, String>> cases = new LinkedList<>();
			for (Map.Entry<String, CaseRecord> stored : access.getFinishedCases(survey).entrySet()) {
				CaseRecord record = stored.getValue();
				Map<String, String> values = new LinkedHashMap<>();
				values.put("lfd", stored.getKey());
				values.put("respid", record.getRespid());
				record.getData().getQuestionStates().forEachRemaining(answer -> values.put(answer.getName(), answer.getValue()));
				boolean matches = filter == null;
				for (DataEntity variable : record.getData().getVariables()) {
					matches = matches || variable.getName().equals(filter[0]) && filter[1].equals(variable.getValue());
					if (extra.contains(variable.getName())) {
						values.put(variable.getName(), variable.getValue());
					}
				}
				if (matches) {
					cases.add(values);
				}
			}
			json = cases;
		} else {
			return null;
		}
		return new HtmlBuffer(new String[] { EmptyChecks.toJson(json) });
	}

	private static Map<String, Integer> counts(Iterator<AnswerCount> counts) {
		Map<String, Integer> map = new LinkedHashMap<>();
		counts.forEachRemaining(count -> map.put(count.getLabel(), count.getCount()));
		return map;
	}
}
