package quabedex.base;

import java.util.Date;

/** Console diagnostics of the server. */
public final class Diagnostics {
	public static void reportMissingCase() {
		System.out.println(Ressources.timestampFormat.format(new Date()) + " stored case not found");
	}
}
