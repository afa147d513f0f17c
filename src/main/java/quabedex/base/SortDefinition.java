package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Named values, each name with one or more values: the parameters of a start request (plus defines added by the
 * server), or the replacement rules of a question.
 */
public class SortDefinition implements UrlParams {
	private final Map<String, List<String>> values = new LinkedHashMap<>();

	public SortDefinition() {
	}

	public SortDefinition(RequestContext context) {
		context.getRequest().getParameterMap().forEach((name, given) -> {
			for (String value : given) {
				add(name, value);
			}
		});
	}

	public void add(String name, String value) {
		values.computeIfAbsent(name, k -> new LinkedList<>()).add(value);
	}

	/** Makes the values of parameter "from" also those of parameter "to" (a line of urlreplace.lst). */
	public void addReplacement(String from, String to) {
		List<String> given = values.get(from);
		if (given != null) {
			values.computeIfAbsent(to, k -> new LinkedList<>()).addAll(given);
		}
	}

	/** The first value of a name, or null. */
	@Override
	public String get(String name) {
		List<String> given = values.get(name);
		return given == null ? null : given.get(0);
	}

	public HtmlBuffer getAll(String name) {
		HtmlBuffer all = new HtmlBuffer();
		all.addAll(values.getOrDefault(name, new LinkedList<>()));
		return all;
	}

	public Map<String, List<String>> getValues() {
		return values;
	}
}
