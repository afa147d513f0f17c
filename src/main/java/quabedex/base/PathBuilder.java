package quabedex.base;

import java.io.File;

import quabedex.html.server.SurveyServer;

/** The server's primary storage; also joins path parts (build, combine, getFile and toFile are one join). */
public class PathBuilder extends RessourceAccess {
	public PathBuilder(SurveyServer server, String surveyPath, String mediaRoot, String appRoot, String documentRoot,
			MessageSink sink, File gtcFile, String binPath) {
		super(server, surveyPath, mediaRoot, appRoot, null, documentRoot, sink, gtcFile, binPath);
	}

	public static File build(String... parts) {
		return new File(String.join(File.separator, parts));
	}

	public static File combine(String... parts) {
		return build(parts);
	}

	public static File getFile(String... parts) {
		return build(parts);
	}

	public static File toFile(String... parts) {
		return build(parts);
	}
}
