package quabedex.base.misc;

import java.io.Reader;

import com.google.gson.Gson;

/** Emptiness checks, and JSON conversion (fromJson, parse and checkJson are one parse). */
public final class EmptyChecks {
	private static final Gson GSON = new Gson();

	/** True if any value is null or "". */
	public static boolean anyEmpty(String... values) {
		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEmpty(String... values) {
		return anyEmpty(values);
	}

	/** The fields of a line of a partner CSV file: separated by ';', each without enclosing quotes. */
	public static String[] splitLine(String line) {
		String[] fields = line.split(";", -1);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim().replaceAll("^\"(.*)\"$", "$1").replace("\"\"", "\"");
		}
		return fields;
	}

	public static String toJson(Object value) {
		return GSON.toJson(value);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	public static <T> T fromJson(Reader json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	public static <T> T parse(String json, Class<T> type) {
		return fromJson(json, type);
	}

	public static void checkJson(String json, Class<?> type) {
		fromJson(json, type);
	}
}
