package quabedex.base;

import java.util.HashMap;

/** The text table: key to text in the GUI language; get and getText are the same lookup. */
public class RessourceMap extends HashMap<String, String> {
	public RessourceMap(RessourceAccess access) {
	}

	public String getText(String key) {
		return get(key);
	}
}
