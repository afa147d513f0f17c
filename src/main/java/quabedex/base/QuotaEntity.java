package quabedex.base;

/** One quota: its name (also its key), target and current count, description, and the users that may see it. */
public class QuotaEntity implements NamedItem {
	public final String name;
	public int current, target;
	public String desc;
	private final String users;

	public QuotaEntity(String name, int current, int target, String desc, String users) {
		this.name = name;
		this.current = current;
		this.target = target;
		this.desc = desc;
		this.users = users;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getKey() {
		return name;
	}

	public String getQuotaName() {
		return name;
	}

	public String getUsersWithAccess() {
		return users == null ? "" : users;
	}
}
