package quabedex.html.qview;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Ressources;
import quabedex.base.StyleConfig;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.html.server.ResponseWriter;

/**
 * Holds back the servlet actions this server's edition does not offer: those of Android devices without the android
 * edition, those of CAPI clients without the capi edition.
 */
public final class ActionFilter {

	/** @return true when the request was answered here and must not be dispatched */
	public static boolean handle(SERVLET_ACTION action, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String name = action.name();
		boolean android = name.startsWith("android") || name.startsWith("autostart") || name.endsWith("appblock")
				|| name.endsWith("netblock");
		boolean capi = name.startsWith("capi") || action == SERVLET_ACTION.getsurveyversion;
		if (android && !StyleConfig.isAndroidEnabled() || capi && !StyleConfig.isCapi()) {
			ResponseWriter.sendError(response, Ressources.texts.get("MSG_FUNCTION_DISABLED"));
			return true;
		}
		return false;
	}
}
