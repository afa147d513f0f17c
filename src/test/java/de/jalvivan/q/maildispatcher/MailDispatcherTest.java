/*
 * Posts one e-mail dispatch request for survey h_mail twice. The first post happens before any
 * login and its reply contains an error. The second comes after an admin login, with an in-process
 * SMTP server whose host, port and sender reach the dispatcher through mail.* system properties.
 * The five recipient lines cover a correct password, a respondent without a password, a wrong
 * password, an unknown respid and an unusable line. The finally block clears the properties and
 * stops the server, so later tests start without mail settings.
 */
package de.jalvivan.q.maildispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import quabedex.base.misc.CryptoUtil;
import quabedex.html.server.WebAppTest;

/** The e-mail dispatcher mails a survey's respondents their ids, passwords and links, for a login allowed to. */
class MailDispatcherTest extends WebAppTest {

	@Test
	void mailsTheListedRespondents() throws Exception {
		Path survey = Files.createDirectories(APP.resolve("surveys/h_mail"));
		Files.writeString(survey.resolve("config.json"), "{\"title\": \"Mailing\", \"active\": true}");
		// ids.json stores m1's password only as a hash, so the dispatcher must check the plain pw1
		// of a recipient line against it. m2 has no password.
		Files.writeString(survey.resolve("ids.json"), "[{\"respid\": \"m1\", \"password\": \"" + CryptoUtil.hash("pw1")
				+ "\"}, {\"respid\": \"m2\"}]");
		// Names and values alternate in the array. Each recipients line holds address;respid,
		// optionally followed by ;password.
		String[] request = { "client", "emaildispatcher", "survey", "h_mail", "subject", "Your survey", "text",
				"Id $respid, password $password: $link", "recipients",
				"ann@example.org;m1;pw1\nbob@example.org;m2\ncid@example.org;m1;bad\ndan@example.org;m9\nno-address;m2" };
		// Without loginAsAdmin the dispatch is refused, and no SMTP server runs yet.
		assertTrue(post(request).contains("error"));

		// dynamicPort picks a free port, which is read back for mail.smtp.port.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("mail.from", "survey@example.org");
		try {
			loginAsAdmin();
			assertEquals("{\"errors\":[\"line 3: wrong password for m1\",\"line 4: unknown respid m9\",\"line 5: bad line\"],\"sent\":2}",
					post(request));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(2, mails.length);
			assertEquals("ann@example.org", mails[0].getAllRecipients()[0].toString());
			assertEquals("Your survey", mails[0].getSubject());
			assertEquals("Id m1, password pw1: " + URL + "?action=startsurvey&survey=h_mail&idmode=s&respid=m1",
					GreenMailUtil.getBody(mails[0]));
			// m2 has no stored password, so $password becomes empty, while $respid and $link still
			// fill in.
			assertEquals("Id m2, password : " + URL + "?action=startsurvey&survey=h_mail&idmode=s&respid=m2",
					GreenMailUtil.getBody(mails[1]));
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.from");
			smtp.stop();
		}
	}
}
