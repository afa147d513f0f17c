package quabedex.base.datatransfer.android.adb;

import java.io.File;
import java.io.IOException;

import quabedex.base.RessourceAccess;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;

/**
 * Drives the survey app on an Android device through the adb program.
 */
public class AdbConnector {

	private final File adbApp;

	AdbConnector(File adbApp) {
		this.adbApp = adbApp;
	}

	public static AdbConnector forApp(File adbApp) {
		return new AdbConnector(adbApp);
	}

	public AndroidDevice getDevice() throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	/** @return the numbers of imported and of skipped cases */
	public int[] importCases(String survey, boolean onlyCompleted, RessourceAccess access) throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public boolean resetApp() throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public boolean deleteSurvey(String survey) throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public boolean licenseApp(String key) throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public SU_RETURN_CODE checkSurvey(String survey) throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public SU_RETURN_CODE uploadSurvey(Progress progress, String survey, File zip) throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}
}
