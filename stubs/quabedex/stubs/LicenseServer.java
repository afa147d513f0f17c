/*
 * Stand-in for the licence server that LicenseInformation.query asks (qonline.cfg licenseServer points here): it
 * knows no licence and refuses every key with no remaining time.
 */
package quabedex.stubs;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/licenseserver")
public class LicenseServer extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().println("timeRemaining=0");
	}
}
