package quabedex.base.misc;

import java.net.Proxy;
import java.util.Date;
import java.util.Objects;

/**
 * A licence as the licence server reports it: key, licensee, case-number base (lfd), remaining time in ms (below 0:
 * the server was not reached, 0: unknown or expired) and the expiration date.
 */
public class LicenseInformation {
	public String key, company;
	public long lfd, timeRemaining;
	public Date expirationDate;

	public LicenseInformation(String key, long timeRemaining) {
		this.key = key;
		this.timeRemaining = timeRemaining;
		this.expirationDate = new Date(System.currentTimeMillis() + timeRemaining);
	}

	/** Asks the licence server about a key. */
	public static LicenseInformation query(Proxy proxy, String key, boolean quiet) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	/** The licence stored by an offline installation, or null. */
	public static LicenseInformation readOfflineSetup() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public boolean writeToRegistry() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	/** Same key, licensee and case-number base. */
	@Override
	public boolean equals(Object other) {
		return other instanceof LicenseInformation && Objects.equals(key, ((LicenseInformation) other).key)
				&& Objects.equals(company, ((LicenseInformation) other).company) && lfd == ((LicenseInformation) other).lfd;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, company, lfd);
	}
}
