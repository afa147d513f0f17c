/*
 * Static factory handing out an AdbConnector bound to the given adb executable.
 */
package quabedex.base.datatransfer.android.adb;

import java.io.File;

/**
 * Another name of AdbConnector.
 */
public final class AdbClient {

	public static AdbConnector create(File adbApp) {
		return AdbConnector.forApp(adbApp);
	}
}
