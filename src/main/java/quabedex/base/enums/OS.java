package quabedex.base.enums;

import java.util.regex.Pattern;

/**
 * Operating system derived from a user agent string; the value is exported as _os. Earlier
 * constants win, as Android names Linux and iOS names Mac OS X.
 */
public enum OS {
	android(1, "Android"), ios(2, "iPhone|iPad|iPod"), windows(3, "Windows"), macos(4, "Mac OS X|Macintosh"),
	linux(5, "Linux|X11"), unknown(0, ".");

	private final int value;
	private final Pattern pattern;

	OS(int value, String pattern) {
		this.value = value;
		this.pattern = Pattern.compile(pattern);
	}

	public int getValue() {
		return value;
	}

	public static OS getInstance(String userAgent) {
		for (OS os : values()) {
			if (os.pattern.matcher(userAgent).find()) {
				return os;
			}
		}
		return unknown;
	}
}
