package quabedex.base;

/**
 * Variable looked up in a dictionary file of the survey by the value of a key variable.
 */
public class DictFileVar extends Question {
	private final String fileName;
	private final Question keyVar;
	private final String survey;
	private final RessourceAccess access;

	public DictFileVar(String name, String fileName, Question keyVar, String survey, RessourceAccess access,
			Navigator nav) {
		super(name, nav);
		this.fileName = fileName;
		this.keyVar = keyVar;
		this.survey = survey;
		this.access = access;
	}

	@Override
	public Value getValue() {
		throw new UnsupportedOperationException("gap: [C2]");
	}
}
