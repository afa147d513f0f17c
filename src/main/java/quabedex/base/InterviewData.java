package quabedex.base;

/** The stored variables of one case. */
public class InterviewData extends DataEntityCollection {
	public DataEntity getEntity(String name) {
		for (DataEntity entity : this) {
			if (entity.getName().equals(name)) {
				return entity;
			}
		}
		return null;
	}
}
