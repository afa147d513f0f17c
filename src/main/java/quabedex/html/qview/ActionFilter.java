package quabedex.html.qview;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.enums.SERVLET_ACTION;

/**
 * Holds back the servlet actions this server's edition does not offer.
 */
public final class ActionFilter {

	/** @return true when the request was answered here and must not be dispatched */
	public static boolean handle(SERVLET_ACTION action, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		throw new UnsupportedOperationException("gap: [A2]");
	}
}
