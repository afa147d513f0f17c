/*
 * Feature switches are held in one static property set that loads lazily: the private lookup reads
 * the resource on first use or after flush, while refresh and update reload it at once. All typed
 * getters go through that lookup, with absent keys falling back to their defaults.
 */
package quabedex.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import quabedex.base.enums.MIXEDMODE;

/**
 * Edition and feature switches, read from the class-path resource style.properties ("capi=true", "mixedmode=CAWI"
 * ...); an absent resource or key means false (mixedmode: CAWI). flush drops the read values, and the next use
 * reads them again. A licence is always required.
 */
public final class StyleConfig {
	/**
	 * Null until the first read and after flush; isRefreshNeeded reports exactly this.
	 */
	private static Properties flags;

	public static synchronized void init() {
		// A fresh set is filled first and only then assigned, so a reload replaces the old values
		// in one step; after an IOException the keys read so far are still installed.
		Properties read = new Properties();
		try (InputStream in = StyleConfig.class.getResourceAsStream("/style.properties")) {
			if (in != null) {
				read.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		flags = read;
	}

	public static void refresh() {
		init();
	}

	public static void update() {
		init();
	}

	public static synchronized void flush() {
		flags = null;
	}

	public static synchronized boolean isRefreshNeeded() {
		return flags == null;
	}

	/**
	 * Synchronized so the null check and the load cannot interleave with flush on another thread.
	 */
	private static synchronized String get(String key, String fallback) {
		if (flags == null) {
			init();
		}
		return flags.getProperty(key, fallback);
	}

	private static boolean is(String key) {
		// Only "true", in any case, gives true; a value such as "yes" or "1" reads as false.
		return Boolean.parseBoolean(get(key, "false"));
	}

	public static boolean isLicenseRequired() {
		return true;
	}

	public static MIXEDMODE getMixedMode() {
		// valueOf needs the exact constant name, so "cawi" in lower case throws
		// IllegalArgumentException.
		return MIXEDMODE.valueOf(get("mixedmode", MIXEDMODE.CAWI.name()));
	}

	public static boolean isStandalone() {
		return is("standalone");
	}

	public static boolean isOffline() {
		return is("offline");
	}

	public static boolean isCapi() {
		return is("capi");
	}

	public static boolean isExtended() {
		return is("extended");
	}

	public static boolean isAndroidEnabled() {
		return is("android");
	}

	public static boolean hasLfdRange() {
		return is("lfdrange");
	}

	public static boolean usesCaseNumberRange() {
		return is("casenumberrange");
	}

	public static boolean isActionFilterEnabled() {
		return is("actionfilter");
	}

	public static boolean isJsonMode() {
		return is("json");
	}

	public static boolean isEditingEnabled() {
		return is("editing");
	}

	public static boolean isPostProcessingEnabled() {
		return is("postprocessing");
	}

	public static boolean isRawOutput() {
		return is("rawoutput");
	}

	public static boolean isRescueMode() {
		return is("rescue");
	}
}
