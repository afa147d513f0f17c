/*
 * Stand-in for the operating system's registry, where an installation keeps its licence (LicenseInformation,
 * RessourceAccess): it holds no entry and writes nothing.
 */
package quabedex.stubs;

public final class Registry {
	public static String read(String name) {
		return null;
	}

	/** @return whether the value was stored: never */
	public static boolean write(String name, String value) {
		return false;
	}
}
