package quabedex.base;

import java.util.Objects;

import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.misc.CryptoUtil;

/**
 * A back-office user: company, name, password (stored as "sha:" plus its hash), uid, API key and role. The uid
 * is what the user is stored and looked up by; getId, getUser, getUserName, getUserKey, getLoginName and
 * getInterviewerId all give it.
 */
public class LoginID {
	private String company, name, password, uid, apiKey;
	private USERROLE role;
	private transient String[] surveys;

	public LoginID() {
	}

	public LoginID(String company, String name, String password) {
		this(company, name, password, null, null, null);
	}

	public LoginID(String company, String name, String password, String uid, String apiKey, USERROLE role) {
		this.company = company;
		this.name = name;
		this.password = password;
		this.uid = uid;
		this.apiKey = apiKey;
		this.role = role;
	}

	public static String loginFieldsHtml() {
		return String.format("  <table>%n%s%n%s%n%s%n  </table>", field("TXT_COMPANY", "text", "company"),
				field("TXT_NAME", "text", "name"), field("TXT_PASSWORD", "password", "password"));
	}

	private static String field(String label, String type, String name) {
		return "    <tr><td>" + Ressources.texts.get(label) + "</td><td><input type=\"" + type + "\" name=\"" + name
				+ "\"></td></tr>";
	}

	public String getCompany() {
		return company;
	}

	public String getLogin() {
		return company;
	}

	public String getName() {
		return name;
	}

	public String getAccount() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getId() {
		return uid;
	}

	public String getUser() {
		return uid;
	}

	public String getUserName() {
		return uid;
	}

	public String getUserKey() {
		return uid;
	}

	public String getLoginName() {
		return uid;
	}

	public String getInterviewerId() {
		return uid;
	}

	public String getApiKey() {
		return apiKey;
	}

	public USERROLE getRole() {
		return role;
	}

	/** The surveys this user may work on, as RessourceAccess.getAccess found them. */
	public String[] getSurveys() {
		return surveys;
	}

	public void setSurveys(String[] surveys) {
		this.surveys = surveys;
	}

	public boolean hasRole(USERROLE role) {
		return this.role == role;
	}

	/** True when the role grants any of the rights. */
	public boolean hasRight(USERRIGHT... rights) {
		for (USERRIGHT right : rights) {
			if (role != null && role.grants(right)) {
				return true;
			}
		}
		return false;
	}

	public boolean isAdmin() {
		return role == USERROLE.admin;
	}

	public boolean isAdministrator() {
		return isAdmin();
	}

	/** Same company and name, and a password that is equal or whose hash is the other's stored one. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LoginID)) {
			return false;
		}
		LoginID o = (LoginID) other;
		return Objects.equals(company, o.company) && Objects.equals(name, o.name) && (Objects.equals(password, o.password)
				|| Objects.equals(password, "sha:" + CryptoUtil.hash(o.password))
				|| Objects.equals("sha:" + CryptoUtil.hash(password), o.password));
	}

	@Override
	public int hashCode() {
		return Objects.hash(company, name);
	}
}
