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

	/** a group of the quota and prequota variables named in the list, which are defined before it */
	public QuotaGroup(String name, String memberList, Navigator nav) {
		this(nav, name);
		for (String member : memberList.split("[\\s,]+")) {
			Question variable = nav.getVariable(member);
			if (variable instanceof QuotaVar || variable instanceof PreQuotaVar) {
				members.add(variable);
			} else if (!member.isEmpty()) {
				nav.getLogger().scriptError("QuotaGroup " + name + ": unknown quota variable " + member);
			}
		}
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
