package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Question that takes uploaded files; the definition holds the upload settings.
 */
public abstract class FileUploadQuestion extends SurveyQuestion {
	private final List<String> fileNames = new LinkedList<>();

	protected FileUploadQuestion(QuestionDefinition spec) {
		super(spec);
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public void addFileName(String fileName) {
		fileNames.add(fileName);
	}

	public QuestionDefinition getUploadSettings() {
		return definition;
	}
}
