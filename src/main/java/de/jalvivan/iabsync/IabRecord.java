/*
 * Holds one data row of a partner CSV file as six strings in fixed column order: respondent id,
 * access code, study key, interviewer, status code and upload status.
 */
package de.jalvivan.iabsync;

public final class IabRecord {

	private String respondentId;
	private String accessCode;
	private String studyKey;
	private String interviewer;
	private String statusCode;
	private String uploadStatus;

	/**
	 * Returns null unless exactly six fields are given. The fields are stored as given, without
	 * trimming.
	 */
	public static IabRecord parse(String[] lineSplit) {
		if (lineSplit != null && lineSplit.length == 6) {
			IabRecord r = new IabRecord();

			r.respondentId = lineSplit[0];
			r.accessCode = lineSplit[1];
			r.studyKey = lineSplit[2];
			r.interviewer = lineSplit[3];
			r.statusCode = lineSplit[4];
			r.uploadStatus = lineSplit[5];

			return r;
		}

		return null;
	}

	public final String getRespondentId() {
		return respondentId;
	}

	public final String getInterviewer() {
		return interviewer;
	}

	public final String getStatusCode() {
		return statusCode;
	}

	@Override
	public final String toString() {
		// Joins all six fields with single spaces, and a null field is printed as "null".
		return String.format("%s %s %s %s %s %s", respondentId,
				accessCode, studyKey, interviewer, statusCode, uploadStatus);
	}

}
