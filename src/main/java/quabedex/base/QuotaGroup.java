package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Group of quota and prequota variables, given as a list or opened with begin and closed with end.
 */
public class QuotaGroup {
	private final String name;
	private final Navigator nav;
	private final List<Question> members = new LinkedList<>();

	public QuotaGroup(Navigator nav, String name) {
		this.nav = nav;
		this.name = name;
	}

	public QuotaGroup(String name, String memberList, Navigator nav) {
		this(nav, name);
		throw new UnsupportedOperationException("gap: [B]");
	}

	public String getName() {
		return name;
	}

	public void addQuotaVar(QuotaVar quotaVar) {
		members.add(quotaVar);
	}

	public void addPreQuotaVar(PreQuotaVar preQuotaVar) {
		members.add(preQuotaVar);
	}

	public boolean contains(PreQuotaVar preQuotaVar) {
		return members.contains(preQuotaVar);
	}
}
