/*
 * Loads key=value lines from a file once, in the constructor, into a map that hasKey and getValue
 * read; a directory or absent path leaves the map empty.
 */
package quabedex.base;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Reads "key=value" lines of a configuration file; a missing file gives no keys. */
public class ConfigReader {
	private final Map<String, String> values = new HashMap<>();

	public ConfigReader(String fileName) throws IOException {
		File file = new File(fileName);
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int separator = line.indexOf('=');
				if (separator > 0 && !line.startsWith("#")) {
					// Splits at the first '=', so "a = b=c" gives key "a" and value "b=c"; a
					// repeated key keeps its last value.
					values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
				}
			}
		}
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
