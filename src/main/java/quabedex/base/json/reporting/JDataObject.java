package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.data.JsonDataEntity;

/**
 * The JSON data of a case: one entry per question value.
 */
public class JDataObject {
	private final List<JsonDataEntity> data = new LinkedList<>();

	public List<JsonDataEntity> getData() {
		return data;
	}
}
