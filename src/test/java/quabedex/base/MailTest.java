/*
 * Exercises two mail paths against an in-process GreenMail server on the fixed test port 3025. In
 * the first, a script defines a mailbox with host, user and password, assigns it as infomailbox,
 * and sendInfoMail sends _infomail to _infomailrecipient through it. In the second,
 * Mailer.sendMail takes host, port and sender from system properties. Both tests stop the server
 * in finally, and the second also clears the properties there.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import quabedex.base.misc.Mailer;

/** Mail over SMTP (an in-process server on port 3025): the script's info mail and the server's alert mails. */
class MailTest {
	@Test
	void infoMailGoesThroughTheScriptsMailbox() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		// The server account matches the mailbox of the script, so the script's user and password
		// are what authenticates the send.
		smtp.setUser("survey@dealer.example", "secret");
		smtp.start();
		try {
			ScriptRun run = new ScriptRun("mailbox office = (\"localhost:3025\", \"survey@dealer.example\", \"secret\");"
					+ " infomailbox = office; settext (_infomailrecipient, \"office@dealer.example\");"
					+ " settext (_infomail, \"Case 1 finished.\"); singleq q1; labels = (1 \"a\"); screen s1 = (q1);"
					+ " block main = (s1);");
			assertNull(run.navigator.sendInfoMail().error);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("office@dealer.example", mail.getAllRecipients()[0].toString());
			assertEquals("survey@dealer.example", mail.getFrom()[0].toString());
			assertEquals("Case 1 finished.", GreenMailUtil.getBody(mail));
			// With the server stopped, the next sendInfoMail returns an error in its result
			// instead of throwing. The stop in finally is then a second stop.
			smtp.stop();
			assertNotNull(run.navigator.sendInfoMail().error);
		} finally {
			smtp.stop();
		}
	}

	@Test
	void serverMailGoesToTheHostOfItsSettings() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", "3025");
		System.setProperty("mail.from", "server@dealer.example");
		try {
			Mailer.sendMail("Sync failed", "See the survey logs", "admin@dealer.example");
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Sync failed", mail.getSubject());
			assertEquals("admin@dealer.example", mail.getAllRecipients()[0].toString());
			assertEquals("server@dealer.example", mail.getFrom()[0].toString());
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.from");
			smtp.stop();
		}
	}
}
