package quabedex.base.misc;

/** Case keys of the robot (screenshot) requests. */
public final class CaseKeys {
	/** The key an anonymous read-only request carries for a case number of a survey. */
	public static String resolve(String lfd, String survey) {
		return CaseIdCodec.encode(survey, lfd);
	}
}
