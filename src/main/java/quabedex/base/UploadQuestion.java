package quabedex.base;

/**
 * File upload question (uploadq).
 */
public class UploadQuestion extends FileUploadQuestion {
	public UploadQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
