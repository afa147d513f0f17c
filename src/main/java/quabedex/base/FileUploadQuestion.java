package quabedex.base;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Question that takes uploaded files (the definition holds the upload settings); its answer is the names of the
 * files uploaded into it (capturemediaupload), joined by "|". The page shows the names and a file input that the
 * page's script sends on its own.
 */
public abstract class FileUploadQuestion extends OpenQuestion {
	private final List<String> fileNames = new LinkedList<>();

	protected FileUploadQuestion(QuestionDefinition spec) {
		super(spec);
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public void addFileName(String fileName) {
		if (!fileNames.contains(fileName)) {
			fileNames.add(fileName);
		}
		super.setValueText(String.join("|", fileNames));
	}

	public QuestionDefinition getUploadSettings() {
		return definition;
	}

	@Override
	protected String renderInput() {
		return "<div class=\"upload\" data-question=\"" + name + "\" data-violation=\""
				+ escape(definition.getFileViolation()) + "\"><span class=\"files\">" + escape(String.join(", ", fileNames))
				+ "</span> <input type=\"file\" accept=\"" + String.join(",", definition.getExtensions())
				+ "\" onchange=\"QUpload.send(this)\"> <input type=\"button\" value=\"X\" onclick=\"QUpload.remove(this)\"></div>";
	}

	/** the files are not posted with the page */
	@Override
	protected void read(String[] input) {
	}

	@Override
	public void setValueText(String text) {
		fileNames.clear();
		fileNames.addAll(Arrays.asList(text == null || text.isEmpty() ? new String[0] : text.split("\\|")));
		super.setValueText(text);
	}
}
