/*
 * Runs the partner sync against a temporary app directory, the fixed /home/dataexchange folders
 * and a local GreenMail SMTP server. The steps depend on their order. First a partner file with a
 * broken row must send one mail and change nothing. Then the same file without that row must be
 * imported and moved to the processed folder. Last, a SyncTask writes the status file and sends no
 * further mail. The finally block removes what the run created, including the exchange folders if
 * they did not exist before.
 */
package de.jalvivan.iabsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import quabedex.base.LoginID;
import quabedex.base.MessageSink;
import quabedex.base.PathBuilder;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.USERROLE;

/**
 * The partner sync on the folders its code names (/home/dataexchange/fromPartner, toPartner) and survey s519005: a
 * partner file with a bad line is reported by mail and changes nothing; without it the interviewers get logins, are
 * assigned and the survey version goes up; the status file is written.
 */
class IabSyncTest {
	private static final File EXCHANGE = new File("/home/dataexchange");

	/**
	 * The lock file is created in the temp directory if it is absent, and try-with-resources
	 * releases the lock before it closes the channel.
	 */
	@Test
	void importsThePartnerFileAndWritesTheStatusFile() throws Exception {
		// the folders are the same for every test run on this machine: one run at a time
		try (FileChannel lock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "iabsync.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock locked = lock.lock()) {
			sync();
		}
	}

	private void sync() throws Exception {
		// survey points at surveys/s519005/data/cases, so the ../../ paths below resolve to
		// surveys/s519005/config.json and surveys/s519005/ids.json.
		Path app = Files.createTempDirectory("iab"), survey = Files.createDirectories(app.resolve("surveys/s519005/data/cases"));
		Files.writeString(survey.resolve("../../config.json"), "{\"active\": true, \"version\": 1}");
		// r2 starts out assigned to interviewer 11, while the partner file gives it 12; the
		// assertions below expect 12, so the partner file wins.
		Files.writeString(survey.resolve("../../ids.json"), "[{\"respid\": \"r1\"}, {\"respid\": \"r2\", \"interviewer\": \"11\"}]");
		// Only r1 has a case file, so the expected status file has a single data row.
		Files.writeString(survey.resolve("1.json"), "{\"respid\": \"r1\", \"state\": \"cancelled\", \"data\": {\"variables\": ["
				+ "{\"name\": \"stkz\", \"value\": \"S1\"}, {\"name\": \"idnum\", \"value\": \"m\"},"
				+ "{\"name\": \"uploadstatus\", \"value\": \"1\"}, {\"name\": \"status\", \"value\": \"2\"}]}}");
		RessourceAccess access = new PathBuilder(null, app + "/surveys", app + "/media", app.toString(), app + "/root",
				MessageSink.create(), null, app + "/bin");
		IabSyncThread sync = new IabSyncThread(null, access, System.currentTimeMillis());
		// The test records whether the exchange root already existed, so the finally block removes
		// the folders only when this run created them.
		boolean existed = EXCHANGE.exists();
		File from = new File(EXCHANGE, "fromPartner"), to = new File(EXCHANGE, "toPartner"), partner = new File(from, "p.csv");
		from.mkdirs();
		to.mkdirs();
		// A dynamic port avoids clashes with other servers, and the mail properties point the
		// sync's mail at this server.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("mail.from", "sync@example.org");
		// The status file is named with today's yyyyMMdd stamp plus _01.csv, and the imported
		// partner file is expected in the processed subfolder.
		String stamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File status = new File(to, stamp + "_01.csv"), processed = new File(from, "processed/p.csv");
		try {
			String rows = "id;code;key;interviewer;status;upload\nr1;A1;S1;11;2;0\nr2;A2;S2;12;5;0\n";
			// The extra r3 row has only two fields instead of six.
			Files.writeString(partner.toPath(), rows + "r3;broken\n");
			sync.runFromPartner();
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("Fehler bei IAB Sync: fromPartner", mails[0].getSubject());
			assertEquals("sync-alerts@mailhost.example", mails[0].getAllRecipients()[0].toString());
			assertTrue(partner.exists());
			// Even the two valid rows must not be imported when any row is broken.
			assertTrue(access.getLoginIds().isEmpty());

			Files.writeString(partner.toPath(), rows);
			sync.runFromPartner();
			// The count stays at one, so the good run sends no error mail.
			assertEquals(1, smtp.getReceivedMessages().length);
			assertFalse(partner.exists());
			assertTrue(processed.exists());
			assertEquals(List.of(new LoginID("partner", "int11", "sha:<password-hash>"), new LoginID("partner", "int12",
					"sha:<password-hash>")), access.getLoginIds());
			assertTrue(access.getLoginIds().get(1).hasRole(USERROLE.interviewer));
			assertEquals(null, access.login("partner", "int11", "sha:<password-hash>"), "the stored value is no password");
			assertEquals(List.of("11", "12"), access.getSurveySettings("s519005").getInterviewers());
			assertEquals("11", access.getAssignedInterviewer("s519005", "r1"));
			assertEquals("12", access.getAssignedInterviewer("s519005", "r2"));
			// The version becomes the eight-digit stamp with a 1 appended, not the configured 1
			// plus one.
			assertEquals(Long.valueOf(stamp + "1"), access.getSurveySettings("s519005").getVersion());

			// The SyncTask is run directly on the calling thread, not through a scheduler.
			new SyncTask(sync).run();
			assertEquals("\"zugangscode\";\"stkz\";\"idnum\";\"uploadstatus\";\"status\"\r\n\"r1\";\"S1\";\"\";\"1\";\"2\"\r\n",
					Files.readString(status.toPath()));
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			// Clearing the properties keeps later tests from sending mail to the stopped server.
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.from");
			smtp.stop();
			partner.delete();
			processed.delete();
			status.delete();
			if (!existed) {
				// The processed folder goes first because File.delete fails on a directory that is
				// not empty.
				processed.getParentFile().delete();
				from.delete();
				to.delete();
				EXCHANGE.delete();
			}
		}
	}
}
