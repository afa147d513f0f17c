package quabedex.base.datatransfer.android.adb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonParseException;

import quabedex.base.RessourceAccess;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.StoredCase;
import quabedex.base.enums.IDSTATE;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;

/**
 * Drives the survey app on an Android device through the adb program. The app keeps each survey in SURVEYS/<survey>
 * (its cases in data/cases/<lfd>.json, as the server stores them) and its state, the kiosk flags among it, in
 * STATE; it takes commands as broadcasts (<APP>.KIOSK with a flag, <APP>.LICENSE with a key).
 */
public class AdbConnector {

	private static final String APP = "quabedex.capi", SURVEYS = "/sdcard/quabedex/surveys/",
			STATE = "/data/data/" + APP + "/app.properties";
	private final File adbApp;

	AdbConnector(File adbApp) {
		this.adbApp = adbApp;
	}

	public static AdbConnector forApp(File adbApp) {
		return new AdbConnector(adbApp);
	}

	/** Runs adb with the arguments; its output, or an IOException with it when adb fails. */
	private String run(String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(args));
		command.add(0, adbApp.getPath());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0)
				throw new IOException(String.join(" ", command) + ": " + out);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out;
	}

	/** The output of a shell command on the device; empty when it fails (no such file: no surveys yet, no app state). */
	private String read(String command, String path) {
		try {
			return run("shell", command, path);
		} catch (IOException e) {
			return "";
		}
	}

	public AndroidDevice getDevice() throws IOException {
		AndroidDevice device = new AndroidDevice();
		device.noDevice = true;
		for (String line : run("devices", "-l").split("\n")) {
			String[] words = line.trim().split("\\s+");
			if (device.noDevice && words.length > 1 && words[1].equals("device")) {
				device.noDevice = false;
				device.serial = words[0];
				for (String word : words)
					device.model = word.startsWith("model:") ? word.substring(6) : device.model;
			}
		}
		if (!device.noDevice) {
			device.surveys.addAll(Arrays.asList(read("ls", SURVEYS).split("\\s+")));
			device.surveys.remove("");
			Properties state = new Properties();
			state.load(new StringReader(read("cat", STATE)));
			device.appBlock = Boolean.parseBoolean(state.getProperty("appblock"));
			device.netBlock = Boolean.parseBoolean(state.getProperty("netblock"));
			device.autostartAppBlock = Boolean.parseBoolean(state.getProperty("autostartappblock"));
			device.autostartNetBlock = Boolean.parseBoolean(state.getProperty("autostartnetblock"));
		}
		return device;
	}

	/** The survey's cases on the device stored on the server (only the finished ones if onlyCompleted). @return the numbers of imported and of skipped cases */
	public int[] importCases(String survey, boolean onlyCompleted, RessourceAccess access) throws IOException {
		int[] counts = new int[2];
		File temp = Files.createTempDirectory("adb").toFile();
		try {
			run("pull", SURVEYS + survey + "/data/cases", temp.getPath());
			File[] files = new File(temp, "cases").listFiles();
			for (File file : files == null ? new File[0] : files) {
				String lfd = file.getName().replace(".json", "");
				StoredCase stored;
				try {
					stored = EmptyChecks.fromJson(Files.readString(file.toPath()), StoredCase.class);
				} catch (JsonParseException e) {
					stored = null; // not a case: skipped
				}
				boolean take = lfd.matches("\\d+") && stored != null && (!onlyCompleted || stored.getState() == IDSTATE.finished);
				if (take)
					access.saveCase(survey, lfd, stored);
				counts[take ? 0 : 1]++;
			}
		} finally {
			FileUtils.deleteTree(temp);
		}
		return counts;
	}

	public boolean resetApp() throws IOException {
		return run("shell", "pm", "clear", APP).contains("Success");
	}

	public boolean deleteSurvey(String survey) throws IOException {
		run("shell", "rm", "-r", SURVEYS + survey);
		return true;
	}

	/** The app's licence call with the key; true when the app took it. */
	public boolean licenseApp(String key) throws IOException {
		return broadcast("LICENSE", "--es", "key", key);
	}

	/** Sets one of the app's kiosk flags (appblock, netblock, autostartappblock, autostartnetblock). */
	public boolean setKioskFlag(String flag, boolean on) throws IOException {
		return broadcast("KIOSK", "--ez", flag, String.valueOf(on));
	}

	private boolean broadcast(String action, String... extras) throws IOException {
		List<String> args = new ArrayList<>(Arrays.asList("shell", "am", "broadcast", "-a", APP + "." + action));
		args.addAll(Arrays.asList(extras));
		// -1 is Android's RESULT_OK
		return run(args.toArray(new String[0])).contains("result=-1");
	}

	/** SURVEY_EXISTS when the device holds the survey, else ACK; NACK without a device. */
	public SU_RETURN_CODE checkSurvey(String survey) throws IOException {
		AndroidDevice device = getDevice();
		return device.noDevice ? SU_RETURN_CODE.NACK : device.surveys.contains(survey) ? SU_RETURN_CODE.SURVEY_EXISTS : SU_RETURN_CODE.ACK;
	}

	/** Unpacks the survey package and copies its files into the survey's folder on the device (cases there stay). */
	public SU_RETURN_CODE uploadSurvey(Progress progress, String survey, File zip) throws IOException {
		File temp = Files.createTempDirectory("adb").toFile(), folder = new File(temp, survey);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File file = new File(folder, entry.getName());
				file.getParentFile().mkdirs();
				if (!entry.isDirectory())
					Files.copy(in, file.toPath());
			}
			progress.setStatusText(survey + " -> " + getDevice().getDescription());
			// into the existing surveys folder: the survey's folder there, merged with what the device holds
			run("shell", "mkdir", "-p", SURVEYS);
			run("push", folder.getPath(), SURVEYS);
		} finally {
			FileUtils.deleteTree(temp);
		}
		return SU_RETURN_CODE.ACK;
	}
}
