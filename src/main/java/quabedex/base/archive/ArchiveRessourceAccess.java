package quabedex.base.archive;

import java.io.File;

import quabedex.base.MessageSink;
import quabedex.base.RessourceAccess;
import quabedex.html.server.SurveyServer;

/** Storage for surveys whose respondent ids come from a database: as the primary one, with survey logs in archivePath. */
public class ArchiveRessourceAccess extends RessourceAccess {
	public ArchiveRessourceAccess(SurveyServer server, String surveyPath, String mediaRoot, String appRoot,
			String archivePath, String documentRoot, MessageSink sink, File gtcFile, String binPath) {
		super(server, surveyPath, mediaRoot, appRoot, archivePath, documentRoot, sink, gtcFile, binPath);
	}
}
