package quabedex.base;

/** One line of a survey's case log; level 1 debug, 2 warning, 3 info, 4 error. */
public class LogEntry {
	public final String caseNumber, survey;
	public final byte level;
	public final int code;
	public final String message;

	public LogEntry(String caseNumber, String survey, byte level, int code, String message) {
		this.caseNumber = caseNumber;
		this.survey = survey;
		this.level = level;
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return String.format("%s %s %d %d %s", survey, caseNumber, level, code, message == null ? "" : message);
	}
}
