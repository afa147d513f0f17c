package quabedex.base;

/** A template placeholder filled with a text value. */
public class TemplateVariable extends DataEntity {
	public TemplateVariable(String name, TextValue value) {
		super(name, value.toString());
	}
}
