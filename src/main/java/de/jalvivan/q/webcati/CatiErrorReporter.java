package de.jalvivan.q.webcati;

import java.util.Date;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import quabedex.base.Ressources;
import quabedex.base.enums.LOGLEVEL;

/**
 * Reports failed CATI requests: into the server log of the case's survey server, or to the console when the request
 * failed outside a case.
 */
public class CatiErrorReporter {

	public static void report(CatiRequestFailedException e) {
		String text = "CATI request failed: " + e.getMessage() + " [" + e.getDetails() + "]";
		if (e.getNavigator() != null) {
			e.getNavigator().surveyBase.getResources().log(LOGLEVEL.ERROR, text);
		} else {
			System.err.println(Ressources.timestampFormat.format(new Date()) + " " + text);
		}
	}
}
