package quabedex.base.json.data;

import quabedex.base.enums.DATATYPE;

/**
 * One item of the JSON data of a case: type, name and value (null when missing).
 */
public class JsonDataEntity {
	private final DATATYPE type;
	private final String name;
	private final String value;

	public JsonDataEntity(DATATYPE type, String name, String value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}
}
