/*
 * Carries out one scheduled sync for its owner: it builds the upload rows, writes them to a new
 * file if no errors occurred, reports any failure, and then runs the partner import.
 */
package de.jalvivan.iabsync;

import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import javax.mail.MessagingException;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.Mailer;

final class SyncTask extends TimerTask {

	private IabSyncThread owner;

	SyncTask(IabSyncThread owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		this.owner.ressourceAccess.logForSurvey(LOGLEVEL.INFO, "s519005", "EXECUTING IAB SYNC: toPartner");

		List<String> resultMessages = new LinkedList<String>();

		// Uploadfile bauen
		List<String[]> rows = this.owner
				.buildUploadRows(resultMessages);

		// Erfolg, wenn fehlerfrei und Upload-Datei erstellt
		boolean success = resultMessages.isEmpty();
		// A file is written only if building the rows added no message.
		if (success) {
			success = this.owner.writeUploadFile(rows);
		}

		// When only the write failed, the list is empty, so nothing is logged but the alert mail
		// is still sent.
		if (success == false) {
			// Write to logfile
			for (String msg : resultMessages) {
				this.owner.ressourceAccess.logForSurvey(LOGLEVEL.ERROR, "s519005", msg);
			}
			try {
				Mailer.sendMail(
						"Fehler bei IAB Sync: toPartner", "Siehe Studien-Logs",
						"sync-alerts@mailhost.example");
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}

		// The partner import runs whether or not the upload succeeded.
		this.owner.runFromPartner();
	}

}
