/*
 * Exercises feedback uploads and the print actions of the servlet over HTTP. finishedCase takes
 * the sample survey from its start page to the thank-you page with a fixed answer set per page. It
 * returns the encoded case key that the PDF and screenshot tests pass as lfd. The feedback tests
 * post multipart forms and then read the stored entry back through the admin pages. The robot
 * screenshot test is skipped unless the browser executable it checks for exists.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import quabedex.base.misc.CaseIdCodec;

/** Feedback with screenshots, and printing: a case as PDF and as the robot's image, the print pages. */
class PrintFeedbackTest extends WebAppTest {
	/** takes the sample survey to its end with answers; the case key of anonymous print requests */
	private String finishedCase() throws Exception {
		// The start page carries respid and lfd as hidden inputs, with lfd right after respid;
		// groups 1 and 2 go into every following POST so the server continues the same case.
		Matcher ids = Pattern.compile("name=\"respid\" value=\"([^\"]*)\">\\s*<input [^>]*name=\"lfd\" value=\"(\\d+)\"")
				.matcher(get("action=startsurvey&survey=sample&idmode=t"));
		assertTrue(ids.find());
		String page = null;
		// One POST per page. The empty first entry sends no answers and only moves on, and after
		// the comment page the server must answer with the thank-you text.
		for (String answers : new String[] { "", "car=1", "cars=2", "brands=1&brands=3&rating_1=1&rating_2=2&rating_3=1", "comment=Red+and+fast" })
			page = send(HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers
					.ofString("action=next&survey=sample&respid=" + ids.group(1) + "&lfd=" + ids.group(2) + "&" + answers)).build()).body();
		assertTrue(page.contains("Thank you for taking part!"), page);
		// Print requests take the key built by CaseIdCodec from the survey name and case number,
		// not the raw lfd.
		return CaseIdCodec.encode("sample", ids.group(2));
	}

	@Test
	void feedbackIsStoredListedAndItsScreenshotSent() throws Exception {
		// fbsample is the sample survey with feedback = true prepended to its script; it only
		// shows that the feedback form appears, while the upload below still names survey sample.
		Path script = Files.createDirectories(APP.resolve("surveys/fbsample/text")).resolve("skript.q");
		Files.copy(APP.resolve("surveys/sample/config.json"), APP.resolve("surveys/fbsample/config.json"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(script, "feedback = true;\n" + Files.readString(APP.resolve("surveys/sample/text/skript.q")));
		assertTrue(get("action=startsurvey&survey=fbsample&idmode=t").contains("<input type=\"hidden\" name=\"action\" value=\"feedback\">"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4×3 PNG; its bytes are later compared with the downloaded screenshot to show
		// that the file is stored unchanged.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		String answer = multipart("file-0", "s.png", png.toByteArray(), "action", "feedback", "survey", "sample", "lfd", "7", "screen", "owner",
				"resolution", "1920x1080", "msg", "The <b>button</b> is hidden");
		assertEquals("{\"success\":true,\"message\":\"Thank you for your feedback.\"}", answer);
		loginAsAdmin();
		String list = get("action=editfeedback&survey=sample");
		// The list shows the message HTML-escaped, so the markup posted above appears as entities.
		assertTrue(list.contains("<td>7</td><td>owner</td><td>1920x1080</td>") && list.contains("The &lt;b&gt;button&lt;/b&gt; is hidden"), list);
		// The lazy match takes the first filename after this entry's resolution cell, which is the
		// link to its screenshot.
		Matcher image = Pattern.compile("1920x1080</td>.*?filename=([^\"]+)").matcher(list);
		assertTrue(image.find(), list);
		HttpResponse<byte[]> sent = download("action=getfeedbackscreenshot&survey=sample&filename=" + image.group(1));
		assertEquals("image/png", sent.headers().firstValue("Content-Type").orElse(""));
		assertArrayEquals(png.toByteArray(), sent.body());
		assertTrue(get("action=printfeedback&survey=sample").contains("action=editfeedback&survey=' + encodeURIComponent('sample')"));
	}

	@Test
	void feedbackErrorsNameTheirReason() throws Exception {
		// Each call leaves out or breaks one thing. No file bytes gives !file, no msg gives
		// !params, an unknown survey gives !writeFeedback, and a plain form post gives !multipart.
		String error = "{\"success\":false,\"message\":\"The feedback could not be saved. (%s)\"}";
		assertEquals(String.format(error, "!file"), multipart("file-0", "s.png", null, "action", "feedback", "survey", "sample", "lfd", "7", "screen", "owner", "msg", "x"));
		assertEquals(String.format(error, "!params"), multipart("file-0", "s.png", new byte[] { 1 }, "action", "feedback", "survey", "sample", "lfd", "7", "screen", "owner"));
		assertEquals(String.format(error, "!writeFeedback"), multipart("file-0", "s.png", new byte[] { 1 }, "action", "feedback", "survey", "nosuchsurvey", "lfd", "7", "screen", "s", "msg", "x"));
		assertEquals(String.format(error, "!multipart"), post("action", "feedback", "survey", "sample"));
	}

	@Test
	void finishedCaseIsPrintedAsPdf() throws Exception {
		HttpResponse<byte[]> pdf = download("action=printcasepdf&survey=sample&lfd=" + finishedCase());
		// Only page 1 is extracted, so every answer checked below has to be printed on the first
		// page.
		String text = new PdfTextExtractor(new PdfReader(pdf.body())).getTextFromPage(1);
		// Choice codes are printed as their labels: several choices are joined by commas, and the
		// rating grid prints as label: value pairs separated by semicolons.
		assertTrue(text.contains("Do you own a car?") && text.contains("yes") && text.contains("Audi, Volvo") && text.contains("Red and fast")
				&& text.contains("Audi: good; Fiat: average; Volvo: good"), text);
	}

	@Test
	void questionnairePrintPageOpensTheSurvey() throws Exception {
		loginAsAdmin();
		// The append value is decoded once (idmode%3Dt becomes idmode=t) and added to the start
		// URL of the embedded frame.
		assertTrue(get("action=printquestionnaire&survey=sample&append=idmode%3Dt")
				.contains("src=\"SurveyServlet?action=startsurvey&survey=sample&idmode=t\""));
	}

	/** the robot's image of a page (printinterview), and of a finished case in its read-only view (printcase) */
	@Test
	void robotTakesScreenshots() throws Exception {
		assumeTrue(Files.isExecutable(Paths.get("/usr/bin/chromium")), ".ci/run installs Chromium");
		loginAsAdmin();
		// The width parameter sets the image width, so the returned PNG must be exactly 800 pixels
		// wide.
		HttpResponse<byte[]> page = download("action=printinterview&survey=sample&delay=100&width=800&url="
				+ URLEncoder.encode(URL + "?action=startsurvey&survey=sample&idmode=t", StandardCharsets.UTF_8));
		assertEquals(800, ImageIO.read(new ByteArrayInputStream(page.body())).getWidth());
		String key = finishedCase();
		BufferedImage printed = ImageIO.read(new ByteArrayInputStream(download("action=printcase&survey=sample&lfd=" + key).body()));
		// printcase renders 1280 pixels wide; the height depends on the content, so it is only
		// required to exceed 100.
		assertTrue(printed.getWidth() == 1280 && printed.getHeight() > 100, printed.toString());
		// While the read-only instance opened by the previous call is still open, a second
		// printcase for the same key gets this text instead of an image.
		assertEquals("Read-Only instance of this case already running!", get("action=printcase&survey=sample&lfd=" + key));
	}
}
