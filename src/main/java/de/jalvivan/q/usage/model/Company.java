package de.jalvivan.q.usage.model;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The licensee's usage: its cases by server and survey, collected until the UsageTracker sends them.
 */
public final class Company {

	private final String name;
	private final Map<String, Map<String, List<QCase>>> cases = new LinkedHashMap<>();

	public Company(String name) {
		this.name = name;
	}

	public synchronized void addCase(QServer server, Survey survey, QCase qCase) {
		cases.computeIfAbsent(server.getId(), k -> new LinkedHashMap<>())
				.computeIfAbsent(survey.getName(), k -> new LinkedList<>()).add(qCase);
	}

	/** the cases collected so far, which this company then no longer holds; null when there are none */
	public synchronized Company takeCases() {
		if (cases.isEmpty()) {
			return null;
		}
		Company taken = new Company(name);
		taken.cases.putAll(cases);
		cases.clear();
		return taken;
	}

	/** takes back the cases of takeCases that could not be sent */
	public synchronized void restore(Company taken) {
		taken.cases.forEach((server, surveys) -> surveys.forEach((survey, list) -> cases
				.computeIfAbsent(server, k -> new LinkedHashMap<>()).computeIfAbsent(survey, k -> new LinkedList<>())
				.addAll(list)));
	}
}
