package quabedex.base;

/** A named value: a case variable, or a placeholder of a template. */
public class DataEntity {
	private String name, value;

	public DataEntity() {
	}

	public DataEntity(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
