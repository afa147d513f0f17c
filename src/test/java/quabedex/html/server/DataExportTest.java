/*
 * Checks a survey's data jobs. Each test instance writes a fresh survey under a name built from
 * nanoTime, so no two tests share cases, colmap or ids. The constructor writes the config and
 * script. interview takes respondents through the survey with form. The admin jobs then read the
 * results back: export splits the data file into lines, and values cuts variables out of a line at
 * the columns the colmap gives. Each test either interviews first or logs in first, depending on
 * what its job needs.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The data jobs: the data file of the finished cases, case editing, colmap and varinc, respondent ids. */
class DataExportTest extends WebAppTest {
	/** a survey of its own per test: a single, a multi and an open question on two screens */
	private final String survey = "exp" + System.nanoTime();
	/**
	 * The survey's folder inside the app folder; the colmap, the data and the language files are
	 * read from it.
	 */
	private final Path dir = APP.resolve("surveys/" + survey);
	private String page;

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own survey folder
	 * with a config and a script.
	 */
	DataExportTest() throws Exception {
		Files.createDirectories(dir.resolve("text"));
		Files.writeString(dir.resolve("config.json"), "{\"title\": \"Export\", \"active\": true, \"idTestMode\": true}");
		// Only cases with _finished eq 1 reach the data file. comment sits behind the owners
		// filter (car ge 1), which both car answers, 1 and 2, pass. The screens one, two and done
		// run in that order.
		Files.writeString(dir.resolve("text/skript.q"), String.join("\n", "dataWriteCondition = _finished eq 1;", "singleQ car;",
				"text \"Car?\";", "labels = (1 \"yes\", 2 \"no\");", "multiQ brands;", "text \"Brands?\";",
				"labels = (1 \"Audi\", 2 \"Fiat\", 3 \"Volvo\");", "setFilter owners = car ge 1;", "openQ comment;", "text \"Comment?\";",
				"endFilter owners;", "screen one = (car brands);",
				"screen two = (comment);", "screen done = ();", "block main = (one two done);"));
	}

	/** starts the survey with the query and posts the answers of each page in turn; the case number */
	private String interview(String query, String... pages) throws Exception {
		page = get("action=startsurvey&survey=" + survey + "&" + query);
		// The respondent id and the case number are read from two hidden fields that follow each
		// other on the start page.
		Matcher ids = Pattern.compile("name=\"respid\" value=\"([^\"]*)\">\\s*<input [^>]*name=\"lfd\" value=\"(\\d+)\"").matcher(page);
		assertTrue(ids.find(), page);
		for (String answers : pages)
			page = form("next", "respid=" + ids.group(1) + "&lfd=" + ids.group(2) + "&" + answers);
		// Returns the case number, so a test can later delete or edit that case.
		return ids.group(2);
	}

	/** posts action with the survey and the url-encoded fields; the body */
	private String form(String action, String fields) throws Exception {
		// The fields go out as one already encoded string, so repeated names such as
		// brands=1&brands=3 pass through unchanged.
		return send(HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "application/x-www-form-urlencoded").POST(
				HttpRequest.BodyPublishers.ofString("action=" + action + "&survey=" + survey + "&" + fields)).build()).body();
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private String[] export() throws Exception {
		// One array element per case line of the data file.
		return get("action=downloaddata&survey=" + survey).split("\n");
	}

	/** the values of the variables in a line of the data file, found by the colmap */
	private String values(String line, String... names) throws Exception {
		StringBuilder values = new StringBuilder();
		for (String name : names)
			for (String entry : Files.readAllLines(dir.resolve("colmap.txt"))) {
				String[] parts = entry.split(" ");
				if (parts[0].equals(name)) {
					// Turns the 1-based start into a substring index. A name missing from the
					// colmap adds nothing.
					int from = Integer.parseInt(parts[1]) - 1;
					values.append(values.length() == 0 ? "" : " ").append(line.substring(from, from + Integer.parseInt(parts[2])).trim());
				}
			}
		return values.toString();
	}

	@Test
	void dataFileHoldsTheFinishedCasesInTheirColumns() throws Exception {
		interview("idmode=t", "car=1&brands=1&brands=3", "comment=Red");
		interview("idmode=t", "car=2&brands=2", "comment=Blue");
		// This case stops after the first screen, so it never finishes and the dataWriteCondition
		// keeps it out of the data file.
		interview("idmode=t", "car=1&brands=1");
		loginAsAdmin();
		String[] rows = export();
		assertEquals(2, rows.length, "the broken-off case is left out");
		// The multi question brands takes one column per label, 1 where chosen, so brands 1 and 3
		// give 101.
		assertEquals("1 101 Red", values(rows[0], "car", "brands", "comment"));
		assertEquals("2 010 Blue", values(rows[1], "car", "brands", "comment"));
	}

	@Test
	void editedCasesShowInTheNextExport() throws Exception {
		String first = interview("idmode=t", "car=1&brands=1", "comment=Red");
		String second = interview("idmode=t", "car=2&brands=2", "comment=Blue");
		loginAsAdmin();
		// The deleted case drops out of the export. It is then listed among the deleted cases with
		// a recover link, and recovered.
		assertTrue(get("action=deletecase&survey=" + survey + "&lfd=" + first).contains("1 case(s) deleted."));
		assertEquals(1, export().length);
		assertTrue(get("action=editdeletednative&survey=" + survey).contains("action=recovercase&amp;survey=" + survey + "&amp;lfd=" + first));
		assertTrue(get("action=recovercase&survey=" + survey + "&lfd=" + first).contains("The case was recovered."));
		// savevariable changes the second case's stored comment. The next export shows the change,
		// with the recovered case first.
		assertTrue(form("savevariable", "lfd=" + second + "&name=comment&value=Green").contains("value=\"Green\""));
		String[] rows = export();
		assertEquals("Red Green", values(rows[0], "comment") + " " + values(rows[1], "comment"));
	}

	@Test
	void colmapAndVarincAreEditedAndRebuilt() throws Exception {
		interview("idmode=t", "car=2&brands=2", "comment=Blue");
		loginAsAdmin();
		String colmap = get("action=downloadcolmap&survey=" + survey);
		// The colmap has a line per variable, car among them, and a __maxcol line.
		assertTrue(colmap.contains("\ncar ") && colmap.contains("\n__maxcol "), colmap);
		// A width that is not a number is refused, and the message gives the line number and its
		// text.
		assertTrue(form("uploadcolmap", "filecontent=car+1+x").contains("Invalid line in the column map: 1: car 1 x"));
		// car in column 1, _ip in columns 2 to 3, and 99 as the missing code make the data line
		// car's 2 followed by 99 for the empty _ip.
		form("uploadcolmap", "filecontent=" + enc("car 1 1\n_ip 2 2\n__missing 99"));
		assertEquals("299", export()[0], "car, then the missing _ip as the missing code");
		get("action=rebuildcolmap&survey=" + survey);
		// Rebuilding restores the colmap exactly as it was first downloaded.
		assertEquals(colmap, get("action=downloadcolmap&survey=" + survey));

		assertTrue(get("action=downloadvarinc&survey=" + survey).contains("MultiQ brands = "));
		// The varinc can be overwritten with any text and comes back as saved. A rebuild then
		// regenerates it with a comment per screen.
		form("editvarinc", "filecontent=" + enc("// mine"));
		assertEquals("// mine", get("action=downloadvarinc&survey=" + survey).trim());
		assertTrue(get("action=rebuildvarinc&survey=" + survey + "&type=normal").contains("// screen two"));
		// A line of the de language file gives comment's text, which the varinc rebuilt for de
		// shows HTML-escaped.
		Files.writeString(dir.resolve("text/de.lrs"), "comment_text Kommentar?\n");
		assertTrue(get("action=rebuildvarinc&survey=" + survey + "&language=de").contains("text=&quot;Kommentar?&quot;"));
	}

	@Test
	void respondentIdsAreGeneratedUsedAndCleared() throws Exception {
		loginAsAdmin();
		// The generated ids are read from the message, where spaces separate them.
		Matcher generated = Pattern.compile("10 ID\\(s\\) generated: ([\\w ]+)<").matcher(get("action=generateids&survey=" + survey + "&num=10"));
		assertTrue(generated.find());
		String[] ids = generated.group(1).split(" ");
		// A preload file, separated by ; and with a header line, gives the first id's comment a
		// starting value, which shows in the open question's textarea.
		assertTrue(form("uploadpreloads", "filecontent=" + enc("respid;comment\n" + ids[0] + ";Preloaded")).contains("1 preload line(s) saved."));
		// idmode=s with a respid starts a case for that given id.
		interview("idmode=s&respid=" + ids[0], "car=1&brands=1");
		assertTrue(page.contains(">Preloaded</textarea>"), page);
		assertTrue(get("action=showid&survey=" + survey + "&respid=" + ids[0]).contains("<td>active</td>"));
		// Clearing a used id makes it fresh again, like the ids that were never used.
		assertTrue(get("action=clearid&survey=" + survey + "&respid=" + ids[0]).contains(ids[0] + ": fresh"));
		assertTrue(get("action=idspagedatatable&survey=" + survey).contains("[\"" + ids[9] + "\",\"fresh\""));
		// downloadsingles lists each id followed by ; and its link.
		assertTrue(get("action=downloadsingles&survey=" + survey).contains(ids[9] + ";http"));

		// One bad line refuses the whole upload, so even the valid ok1 is not stored.
		assertTrue(form("uploadids", "filecontent=" + enc("ok1;pw\nbad id!")).contains("Invalid line 2: bad id!"));
		assertFalse(get("action=idspagedatatable&survey=" + survey).contains("ok1"), "a list with a bad line is refused");
	}

	@Test
	void changedRespondentIdIsExportedAndStopsItsRunningInterview() throws Exception {
		loginAsAdmin();
		// old1 is uploaded as an id first; both interviews below then run under it.
		form("uploadids", "filecontent=old1");
		interview("idmode=m&respid=old1", "car=1&brands=1", "comment=Red");
		// The second case under old1 stops before the comment screen and is still running when the
		// id changes.
		String running = interview("idmode=m&respid=old1", "car=2&brands=2");
		assertTrue(get("action=changerespid&survey=" + survey + "&respid=old1&newrespid=new1").contains("old1 -&gt; new1"));
		// The running case is posted on under the old id. It does not finish, so only the first
		// case is exported, now under new1.
		form("next", "respid=old1&lfd=" + running + "&comment=Blue");
		String[] rows = export();
		assertEquals(1, rows.length, "the stopped interview does not finish under the old id");
		assertEquals("new1", values(rows[0], "_respid"));
	}

	@Test
	void tableExportAndRebuiltDataFileForDownload() throws Exception {
		// The comment holds ; and quotes to test how the table export escapes them.
		interview("idmode=t", "car=1&brands=1&brands=2", "comment=" + enc("a;\"b\""));
		loginAsAdmin();
		String[] table = get("action=exportdbtable&survey=" + survey).split("\n");
		// The table export separates columns with ; and has one header column per label of brands.
		assertTrue(table[0].endsWith(";car;brands_1;brands_2;brands_3;comment"), table[0]);
		// Quotes inside a field are doubled and the whole field is quoted, so the value a;"b"
		// appears as "a;""b""".
		assertTrue(table[1].endsWith(";1;1;1;0;\"a;\"\"b\"\"\""), table[1]);
		String rebuilt = get("action=rebuilddata&survey=" + survey);
		assertTrue(rebuilt.contains("1 case(s) written") && rebuilt.contains("questionnaire page was saved"), rebuilt);
		// The saved questionnaire page includes comment even though it sits behind the owners
		// filter.
		assertTrue(Files.readString(dir.resolve("data/" + survey + ".html")).contains("id=\"q_comment\""), "a question behind a filter too");
		String download = "action=downloadfile&filename=" + survey + ".dat";
		assertTrue(rebuilt.contains(download.replace("&", "&amp;")));
		WebAppTest anyone = new WebAppTest() {};
		// A fresh instance with no login fetches the rebuilt file, which matches the export. A
		// second fetch no longer returns it.
		assertEquals(export()[0].trim(), anyone.get(download).trim(), "sent without login");
		assertFalse(anyone.get(download).contains(survey), "and deleted after sending");
	}
}
