/*
 * Finishes one case of the dealer survey once for the whole class, then checks three effects of
 * it: the row in the visits table of the PostgreSQL database at localhost:5432, the mail that
 * GreenMail receives, and the quota count in quotas.json. The PER_CLASS lifecycle lets the
 * non-static BeforeAll and AfterAll share the SMTP server and the database connection with the
 * tests. The visits table is emptied before the case is posted, so the only row read back is this
 * case's.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import quabedex.base.QuotaEntity;
import quabedex.base.misc.EmptyChecks;

/**
 * A finished case of the dealer survey (storageDb PostgreSQL): its row in the table of its databaseconnection, its
 * info mail (to the SMTP server of its mailbox, localhost:3025) and its count in the quota it matches.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FinishedCaseTest extends WebAppTest {
	/**
	 * GreenMail's SMTP test setup. It is started before the case finishes, so the info mail has a
	 * server to reach.
	 */
	private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
	private Connection database;

	@BeforeAll
	void finishACase() throws Exception {
		// Registers the mailbox account on the test server before the server starts.
		smtp.setUser("survey@dealer.example", "secret");
		smtp.start();
		Matcher ids = Pattern.compile("name=\"respid\" value=\"([^\"]*)\">\\s*<input [^>]*name=\"lfd\" value=\"(\\d+)\"")
				.matcher(get("action=startsurvey&survey=dealer&idmode=t"));
		ids.find();
		database = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dealer", "postgres", "postgres");
		database.createStatement().execute("delete from visits");
		// A single next with model 3 and buy 1 finishes the case, and that triggers all three
		// effects checked below.
		post("action", "next", "survey", "dealer", "respid", ids.group(1), "lfd", ids.group(2), "model", "3", "buy", "1");
	}

	@AfterAll
	void stop() throws Exception {
		smtp.stop();
		database.close();
	}

	@Test
	void rowIsWrittenIntoTheTable() throws Exception {
		ResultSet rows = database.createStatement().executeQuery("select model, buy from visits");
		rows.next();
		assertEquals("3 1", rows.getString(1) + " " + rows.getString(2));
		// Exactly one row exists, because the table was emptied before the case was posted.
		assertEquals(false, rows.next());
	}

	@Test
	void infoMailIsSent() throws Exception {
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("office@dealer.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("Dealer survey: a case was finished", mails[0].getSubject());
	}

	@Test
	void matchedQuotaIsCounted() throws Exception {
		try (Reader in = Files.newBufferedReader(APP.resolve("surveys/dealer/quotas.json"))) {
			// The first quota in the file, buyers, is expected to have counted this case once.
			QuotaEntity buyers = EmptyChecks.fromJson(in, QuotaEntity[].class)[0];
			assertEquals("buyers 1", buyers.getName() + " " + buyers.current);
		}
	}
}
