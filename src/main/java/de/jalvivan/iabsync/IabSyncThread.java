/*
 * Runs a background sync for survey s519005 that exchanges CSV files with a partner through two
 * directories. At startup, and after each scheduled upload, runFromPartner imports the first
 * partner CSV, creates logins and interviewer assignments from its rows, bumps the survey version
 * when anything changed, and moves the partner files to a processed subdirectory. Once a day a
 * Timer fires SyncTask, which uses buildUploadRows and writeUploadFile to export respondent status
 * into a new dated file and then calls runFromPartner. Errors are gathered in a message list that
 * gates later steps and is then logged and mailed.
 */
package de.jalvivan.iabsync;

import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.mail.MessagingException;

import org.apache.commons.lang3.ArrayUtils;

import quabedex.base.DataEntity;
import quabedex.base.DataIdentifier;
import quabedex.base.InterviewData;
import quabedex.base.LoginID;
import quabedex.base.PathBuilder;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.Mailer;

public final class IabSyncThread extends Thread {

	/**
	 * Shared yyyyMMdd formatter, used both for upload file names and as the prefix of new survey
	 * version numbers.
	 */
	private static final DateFormat dateStampFormat = new SimpleDateFormat(
			"yyyyMMdd", Locale.GERMANY);

	private static final java.io.File toPartnerDir = new java.io.File(
			"/home/dataexchange/toPartner");
	private static final java.io.File fromPartnerDir = new java.io.File(
			"/home/dataexchange/fromPartner");

	/**
	 * Records are used for interviewer assignment only if their status code is in this list. Any
	 * other code, including a non-numeric one, makes assignInterviewers skip the record.
	 */
	private static final int[] validStatusCodes = new int[] { 2, 4, 5, 6, 7, 8,
			9, 12, 16, 95 };

	private quabedex.html.server.SurveyServer server;
	/**
	 * Package-visible so that SyncTask can log through it.
	 */
	RessourceAccess ressourceAccess;

	/**
	 * Only appears in the start and stop log lines.
	 */
	private long startupTime;

	public IabSyncThread(quabedex.html.server.SurveyServer server, RessourceAccess ressourceAccess, long startupTime) {
		this.server = server;
		this.ressourceAccess = ressourceAccess;
		this.startupTime = startupTime;
	}

	@Override
	public final void run() {

		this.ressourceAccess
				.logForSurvey(LOGLEVEL.INFO, "s519005", new StringBuilder(
						"Starting IAB sync. ").append(this.startupTime)
						.toString());

		this.ressourceAccess.logForSurvey(LOGLEVEL.INFO, "s519005",
				String.format("Sync directory [%s] %sfound!",
						toPartnerDir.getAbsolutePath(),
						toPartnerDir.exists() ? "" : "not "));
		this.ressourceAccess.logForSurvey(LOGLEVEL.INFO, "s519005",
				String.format("Sync directory [%s] %sfound!",
						fromPartnerDir.getAbsolutePath(),
						fromPartnerDir.exists() ? "" : "not "));
		this.ressourceAccess.logForSurvey(LOGLEVEL.INFO, "s519005", "IAB SCHEDULE: NOW (STARTUP)");
		// The partner import runs once right away, but the upload only ever runs from the daily
		// timer.
		this.runFromPartner();

		Calendar startDateTime = Calendar.getInstance(Locale.GERMANY);
		// Because startDay begins as today, no upload is scheduled on the day the thread starts.
		// The first one is planned when the hourly check sees a new day of year.
		int startDay = startDateTime.get(Calendar.DAY_OF_YEAR);
		Timer timer = null;

		while (this.server.isServerActive()) {
			try {

				Calendar now = Calendar.getInstance(Locale.GERMANY);

				// Timer-Job starten für den nächsten Tag
				int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				// This is checked once per hour, so a day change is noticed roughly within the
				// first hour after midnight, and 03:00 of that day is scheduled. If that time has
				// already passed, Timer.schedule runs the task at once.
				if (today != startDay) {

					startDay = today;

					SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
					Date startDate = null;
					try {

						// Builds today's date at 03:00:00 from the current calendar. The month is
						// shifted by one because Calendar months start at 0.
						startDate = dateTimeFormat.parse(String.format(
								"%04d-%02d-%02d 03:00:00",
								now.get(Calendar.YEAR),
								now.get(Calendar.MONTH) + 1,
								now.get(Calendar.DAY_OF_MONTH)));

					} catch (ParseException e) {
						e.printStackTrace();
					}

					if (startDate != null) {
						this.ressourceAccess.logForSurvey(LOGLEVEL.INFO, "s519005", new StringBuilder(
								"IAB SCHEDULE: ").append(
								dateTimeFormat.format(startDate)).toString());
						// Each day gets its own Timer; the previous day's, whose task has run, is
						// cancelled. The task runs toPartner and then fromPartner.
						if (timer != null)
							timer.cancel();
						timer = new Timer();
						timer.schedule(new SyncTask(this), startDate);
					}

				}

				// Sleeps one hour between checks. An interrupt only ends the sleep early, and the
				// loop then checks again whether the server is still active.
				Thread.sleep(60 * 60 * 1000);

			} catch (InterruptedException e) {
			}
		}
		// Cancelling the last Timer drops any pending upload once the server stops.
		if (timer != null)
			timer.cancel();

		this.ressourceAccess.log(LOGLEVEL.INFO, new StringBuilder(
				"Stopping IAB sync. ").append(this.startupTime).toString());

	}

	/**
	 * Stellt fest, welche Respondenten in welchem Status stehen, und liefert
	 * die Zeilen der Upload-Tabelle. Fehler werden in die Nachrichtenliste
	 * geschrieben.
	 */

	final List<String[]> buildUploadRows(List<String> resultMessages) {
		// The header row is added first, so the returned list is never empty, even when there are
		// no respondents.
		List<String[]> rows = new LinkedList<String[]>();

		String[] headerRow = new String[] { "zugangscode", "stkz", "idnum",
				"uploadstatus", "status" };
		rows.add(headerRow);

		// Each stored respondent yields at most one row. Respondents without interview data, or
		// missing any of the four variables, are reported and left out.
		for (DataIdentifier respid : ressourceAccess.getDataIdentifiers("s519005")) {

			InterviewData interviewData = this.ressourceAccess.loadInterviewData(
					"s519005", respid);

			if (interviewData != null) {

				DataEntity stkz = interviewData.getEntity("stkz");
				DataEntity idnum = interviewData.getEntity("idnum");
				DataEntity uploadstatus = interviewData.getEntity("uploadstatus");
				DataEntity status = interviewData.getEntity("status");

				if (stkz != null && idnum != null && uploadstatus != null
						&& status != null) {
					// Values are trimmed, and a lone "m" in idnum, uploadstatus or status becomes
					// an empty cell. stkz keeps "m" as it is.
					String stkzStr = stkz.getValue().trim();
					String idnumStr = idnum.getValue().trim();
					if (idnumStr.equals("m"))
						idnumStr = "";
					String uploadstatusStr = uploadstatus.getValue().trim();
					if (uploadstatusStr.equals("m"))
						uploadstatusStr = "";
					String statusStr = status.getValue().trim();
					if (statusStr.equals("m"))
						statusStr = "";

					// Cells follow the header order: respondent id, stkz, idnum, uploadstatus,
					// status.
					rows.add(new String[] { respid.respid, stkzStr, idnumStr,
							uploadstatusStr, statusStr });
				} else {
					resultMessages.add(new StringBuilder(
							"SYNC: Missing Variables in ").append(respid.respid).toString());
				}

			} else {
				resultMessages.add(new StringBuilder(
						"SYNC: InterviewDataObject not found ")
						.append(respid.respid).toString());
			}

		}

		return rows;

	}

	/**
	 * Liest die erste CSV-Datei aus fromPartner ein und verschiebt bei Erfolg
	 * alle CSV-Dateien nach processed.
	 * 
	 * @param resultMessages Liste für Fehlermeldungen
	 */
	private void importCsvFiles(List<String> resultMessages) {

		// listFiles returns null when the directory is missing or unreadable. In that case nothing
		// is imported and no message is added.
		java.io.File[] csvFiles = fromPartnerDir.listFiles();
		if (csvFiles == null) {
			return;
		}
		// After sorting with FileOrderComparator, only the first CSV file in that order is read.
		// Later CSV files are only moved.
		Arrays.sort(csvFiles, new FileOrderComparator());

		boolean firstFile = true;
		// move is decided once, after the first file, and then applies both to that file and to
		// every later CSV file in the loop.
		boolean move = false;

		for (java.io.File csvFile : csvFiles) {
			if (csvFile.isFile()
					&& csvFile.getName().toLowerCase().endsWith(".csv")) {

				// Nur die erste Datei in Sortierreihenfolge wird eingelesen
				if (firstFile) {

					// New empty
					Map<String, IabRecord> resultRows = new LinkedHashMap<String, IabRecord>();
					firstFile = false;
					BufferedReader br = null;

					try {

						br = new BufferedReader(new InputStreamReader(
								new FileInputStream(csvFile), "UTF-8"));
						String line;
						int lineNr = 0;

						while ((line = br.readLine()) != null) {
							lineNr++;

							// skip header and empty lines
							if (lineNr > 1 && line.isEmpty() == false) {

								String[] itemSplit = EmptyChecks.splitLine(line);

								IabRecord r = IabRecord.parse(itemSplit);

								if (r != null) {
									// Records are keyed by respondent id. A later line with the
									// same id replaces the earlier record but keeps the earlier
									// position in iteration order.
									resultRows.put(r.getRespondentId(), r);
								} else {
									resultMessages.add(String.format(
											"Bad line %d in %s", lineNr,
											csvFile.getAbsolutePath()));
								}
							}
						}

					} catch (Exception e) {
						// A read failure keeps the rows parsed so far but adds a message, which
						// blocks both assignment and moving.
						e.printStackTrace();
						resultMessages.add(String.format("Couldn't read %s",
								csvFile.getAbsolutePath()));
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// Interviewer nur ohne Fehler zuweisen
					if (resultMessages.isEmpty()) {

						// resultMessages is still empty at this point, so any message added before
						// move is set comes from assignInterviewers. Any message leaves the file
						// in fromPartner for a later run.
						this.assignInterviewers(resultRows, resultMessages);

					}

					// only if list import was OK
					move = resultMessages.isEmpty();
				}

				// Failed moves add messages but do not reset move, so the remaining CSV files are
				// still moved. A file whose rename fails stays where it is.
				if (move) {
					// processed dir?

					java.io.File newFile = PathBuilder.toFile(new String[] { fromPartnerDir
							.getAbsolutePath(), "processed", csvFile.getName() });

					// The processed subdirectory is created on first use.
					if (newFile.getParentFile().exists() == false) {
						newFile.getParentFile().mkdirs();
					}

					if (!csvFile.renameTo(newFile)) {
						resultMessages.add(String.format(
								"Couldn't move %s to %s",
								csvFile.getAbsolutePath(),
								newFile.getAbsolutePath()));
					}
				}
			}
		}
	}

	/**
	 * Gathers the interviewer id of every login returned by getLoginIds. The set is used to decide
	 * whether a new login must be created.
	 */
	private Set<String> collectLoginIds() {
		Set<String> result = new HashSet<String>();
		for (LoginID l : this.ressourceAccess.getLoginIds()) {
			result.add(l.getInterviewerId());
		}
		return result;
	}

	/**
	 * Indexes the survey's id entries by respondent id. If a respid appears more than once, the
	 * last entry wins.
	 */
	private Map<String, IDEntry> mapIdEntriesByRespid() {
		Map<String, IDEntry> result = new HashMap<String, IDEntry>();

		List<IDEntry> entries = this.ressourceAccess.getIdEntries(
				"s519005", false);

		for (IDEntry e : entries) {
			result.put(e.respid, e);
		}

		return result;
	}

	/**
	 * Parses the code as an int and looks it up in validStatusCodes. For example, "12" is
	 * accepted, while "3", " 12" or "" return false.
	 */
	private static boolean isStatusCodeValid(String statusCode) {
		try {
			int statusInt = Integer.parseInt(statusCode);
			return ArrayUtils.contains(validStatusCodes, statusInt);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * For each record with a valid status code, ensures that a login and a survey interviewer
	 * entry exist for its interviewer, then points the respondent's id entry at that interviewer.
	 * Both id sets are filled up front and extended as entries are added, so an interviewer who
	 * appears in many records is created and assigned only once.
	 */
	private void assignInterviewers(Map<String, IabRecord> resultRows,
			List<String> resultMessages) {

		boolean surveyUpdate = false;

		// Bestehende InterviewerIds
		Set<String> assignedInterviewerIds = new HashSet<String>();
		for (LoginID lid : this.ressourceAccess.getSurveyLoginIds(
				"s519005")) {
			assignedInterviewerIds.add(lid.getInterviewerId());
		}

		// Bestehende LoginIds
		Set<String> loginIds = this.collectLoginIds();

		// IDEntries der Studie auslesen
		Map<String, IDEntry> idEntries = this
				.mapIdEntriesByRespid();

		for (IabRecord record : resultRows.values()) {

			// Nur gültige Statuscodes verarbeiten

			String statusCode = record.getStatusCode();

			if (isStatusCodeValid(statusCode)) {

				String respidToAssign = record.getRespondentId();
				String interviewerIdToAssign = record.getInterviewer();

				// LoginID anlegen!
				if (loginIds.contains(interviewerIdToAssign) == false) {
					// A new login gets the name "int" followed by the interviewer id, and the
					// interviewer role.
					LoginID newLogin = new LoginID(
							"partner",
							new StringBuilder("int").append(
									interviewerIdToAssign).toString(),
							"sha:<password-hash>",
							interviewerIdToAssign, "", USERROLE.interviewer);
					this.ressourceAccess.addLoginId(newLogin);
					loginIds.add(interviewerIdToAssign);
				}

				// InterviewerId assignen
				if (assignedInterviewerIds.contains(interviewerIdToAssign) == false) {

					// Settings are reloaded and saved for each newly assigned interviewer. A
					// failed save is reported, but the id stays in the local set, so it is not
					// retried in this run.
					SurveySettings settings = this.ressourceAccess
							.getSurveySettings("s519005");
					settings.getInterviewers().add(
							interviewerIdToAssign);
					assignedInterviewerIds.add(interviewerIdToAssign);
					if (this.ressourceAccess.saveSurveySettings("s519005",
							settings) == false) {
						resultMessages.add(String.format(
								"Couldn't assign interviewer %s",
								interviewerIdToAssign));
					}

					surveyUpdate = true;
				}

				// IDEntry updaten
				IDEntry respondent = idEntries.get(respidToAssign);

				if (respondent != null) {
					// IDEntry updaten
					if (!interviewerIdToAssign.equals(respondent.interviewer)) {
						if (this.ressourceAccess.assignInterviewer(
								"s519005", respidToAssign,
								interviewerIdToAssign) == false) {
							resultMessages.add(String.format(
									"Couldn't assign interviewer %s to respid %s",
									interviewerIdToAssign, respidToAssign));
						}
						surveyUpdate = true;
					}
				} else {
					// An unknown respondent id is reported but does not stop the other records.
					// Like any message, it later prevents the version bump and the file move.
					resultMessages.add(String
							.format("Unknown respid %s", respidToAssign));
				}
			}
		}

		// update survey
		if (surveyUpdate) {

			// Survey versionsupdate
			if (resultMessages.isEmpty() == true) {
				// The new version is today's yyyyMMdd stamp D times ten, plus the smallest i from
				// 1 to 9 that yields a value above the current version; setting i to 99 ends the
				// loop. Example: if the current version is D*10+2, the new one is D*10+3, and a
				// version from an earlier day gives D*10+1. If the current version is already
				// D*10+9 or higher, or saving fails, a message is added instead.
				try {
					// increase
					SurveySettings settings = this.ressourceAccess
							.getSurveySettings("s519005");
					Long currentVersion = settings.getVersion();
					String dateStamp = dateStampFormat.format(new Date());
					Long newVersion = Long.parseLong(dateStamp + "0");
					boolean versionFixed = false;
					for (int i = 1; i <= 9; i++) {

						if (newVersion + i > currentVersion) {
							settings.setVersion(newVersion + i);
							versionFixed = true;
							i = 99;
							if (this.ressourceAccess.saveSurveySettings("s519005",
									settings) == false) {
								throw new Exception();
							}
						}
					}

					if (versionFixed == false) {
						throw new Exception();
					}
				} catch (Exception e) {
					resultMessages.add("Couldn't increase survey version");
				}
			}
		}
	}

	/**
	 * Schreibt eine Upload-Tabelle in das entsprechende Datenverzeichnis.
	 * 
	 * @param rows Zeilen der Upload-Tabelle
	 * @return true, wenn die Datei geschrieben wurde
	 */
	final boolean writeUploadFile(List<String[]> rows) {
		boolean success = true;

		// Returns false without writing when rows is null or empty.
		if (rows != null && rows.isEmpty() == false) {

			// Falls back to the process's working directory when the toPartner directory does not
			// exist.
			String path = toPartnerDir.exists() ? toPartnerDir.getAbsolutePath()
					: new java.io.File("").getAbsolutePath();
			int uploadCount = 1;
			String uploadFileName = null;
			java.io.File uploadFile = null;

			// Counts up from 01 until a free name is found. For example, if yyyyMMdd_01.csv and
			// _02.csv already exist, the file becomes yyyyMMdd_03.csv.
			while (uploadFile == null || uploadFile.exists()) {
				uploadFileName = String.format("%s/%s_%02d.csv", path,
						dateStampFormat.format(new Date()), uploadCount++);
				uploadFile = new java.io.File(uploadFileName);
			}

			CSVWriter writer = null;
			try {
				// Cells are separated by semicolons and quoted with double quotes, a double quote
				// inside a cell is escaped by doubling it, and lines end with CRLF.
				writer = new CSVWriter(FileUtils
						.openWriter(uploadFile, false), ';', '"', '"', "\r\n");

				for (String[] row : rows) {
					writer.writeNext(row);
				}
			} catch (IOException e) {
				// An IOException is logged and turns the result to false.
				ressourceAccess.logForSurvey(LOGLEVEL.ERROR, "s519005", "IOE while writing CSV");
				success = false;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Orchestration
	 */

	final void runFromPartner() {

		this.ressourceAccess.logForSurvey(LOGLEVEL.INFO, "s519005", "EXECUTING IAB SYNC: fromPartner");

		// Starts empty because importCsvFiles uses emptiness as its success test.
		List<String> resultMessages = new LinkedList<String>();

		// Prozesse anstoßen
		this.importCsvFiles(resultMessages);

		// Each collected message is logged as an error and one alert mail is sent. A mail failure
		// is only printed.
		if (!resultMessages.isEmpty()) {
			// Write to logfile
			for (String msg : resultMessages) {
				this.ressourceAccess.logForSurvey(LOGLEVEL.ERROR, "s519005", msg);
			}
			try {
				Mailer.sendMail(
						"Fehler bei IAB Sync: fromPartner",
						"Siehe Studien-Logs", "sync-alerts@mailhost.example");

			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

}
