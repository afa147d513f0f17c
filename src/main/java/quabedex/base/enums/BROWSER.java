package quabedex.base.enums;

import java.util.regex.Pattern;

/**
 * Browser derived from a user agent string; the value is exported as _browser. Earlier
 * constants win, as user agents name several browsers.
 */
public enum BROWSER {
	edge(1, "Edge?/"), opera(2, "OPR/|Opera"), firefox(3, "Firefox/"), chrome(4, "Chrome/|CriOS/"),
	safari(5, "Safari/"), msie(6, "MSIE |Trident/"), unknown(0, ".");

	private final int value;
	private final Pattern pattern;

	BROWSER(int value, String pattern) {
		this.value = value;
		this.pattern = Pattern.compile(pattern);
	}

	public int getValue() {
		return value;
	}

	public static BROWSER getInstance(String userAgent) {
		for (BROWSER browser : values()) {
			if (browser.pattern.matcher(userAgent).find()) {
				return browser;
			}
		}
		return unknown;
	}
}
