/*
 * Implements SurveyBase and ViewHost so that Navigator can compile a script without a server. The
 * constructor creates a temporary survey directory, reads the script through ScriptReader and
 * calls finishBlocks, which brings the checks of the whole script. Everything the log reports goes
 * into the buffer out, and messages() picks the error and warning lines from it. Survey,
 * respondent and case names are fixed, and the view callbacks do nothing.
 */
package quabedex.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import quabedex.base.json.model.SurveySettings;
import quabedex.standalone.output.StandaloneMessageSink;

/** Compiles a script in check mode, as the script check does, and keeps the lines it reports. */
class ScriptRun implements SurveyBase, ViewHost {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The true flag makes the sink report as the script check does. The PrintStream flushes on
	 * each line, so out is complete whenever it is read.
	 */
	final ScriptLog log = new StandaloneMessageSink(new ConsoleOutput(new PrintStream(out, true, StandardCharsets.UTF_8)), true);
	final RessourceAccess access;
	final Navigator navigator;

	ScriptRun(String script) throws IOException {
		// A new temporary directory for each run, used for every path PathBuilder takes, so runs
		// share no files.
		File root = Files.createTempDirectory("survey").toFile();
		access = new PathBuilder(null, root.getPath(), root.getPath(), root.getPath(), root.getPath(), log, null, root.getPath());
		BufferedReader lines = new BufferedReader(new StringReader(script));
		// This object is passed as both survey base and view host. finishBlocks must follow the
		// parse, because it performs the checks of the whole script.
		navigator = new Navigator(this, this, null, null, "session", new ScriptReader(lines::readLine));
		navigator.finishBlocks(null, false);
	}

	/** the reported errors and warnings */
	List<String> messages() {
		// Matches lines that start with the localized error or warning word followed by a blank,
		// so other output is ignored.
		return Arrays.stream(out.toString(StandardCharsets.UTF_8).split("\n"))
				.filter(line -> line.startsWith(Ressources.texts.get("TXT_ERROR") + " ")
						|| line.startsWith(Ressources.texts.get("TXT_WARNING") + " "))
				.toList();
	}

	@Override
	public ScriptLog getLog() {
		return log;
	}

	@Override
	public RessourceAccess getResources() {
		return access;
	}

	@Override
	public RessourceAccess getPreloadAccess() {
		return access;
	}

	@Override
	public RessourceAccess getAccess(SurveySettings settings) {
		return access;
	}

	@Override
	public String getSurveyName() {
		return "test";
	}

	@Override
	public String getRespondentId() {
		return "1";
	}

	@Override
	public String getCaseId() {
		return "1";
	}

	@Override
	public void setNavigator(Navigator navigator) {
	}

	@Override
	public void addHtml(String content, String type, ScriptLog log, Navigator navigator) {
	}
}
