package quabedex.base.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import quabedex.stubs.Registry;

/**
 * A licence as the licence server reports it: key, licensee, case-number base (lfd), remaining time in ms (below 0:
 * the server was not reached, 0: unknown or expired) and the expiration date.
 */
public class LicenseInformation {
	public String key, company;
	public long lfd, timeRemaining;
	public Date expirationDate;
	/** Address of the licence server (qonline.cfg licenseServer). */
	public static String server;

	public LicenseInformation(String key, long timeRemaining) {
		this.key = key;
		this.timeRemaining = timeRemaining;
		this.expirationDate = new Date(System.currentTimeMillis() + timeRemaining);
	}

	/**
	 * Asks the licence server (GET server?key=...) about a key, through the proxy unless it is null. The answer holds
	 * "timeRemaining=", "company=" and "lfd=" lines; a server that is not reached gives a timeRemaining of -1.
	 */
	public static LicenseInformation query(Proxy proxy, String key, boolean quiet) {
		LicenseInformation info = new LicenseInformation(key, -1);
		try {
			URL url = new URL(server + "?key=" + URLEncoder.encode(key, "UTF-8"));
			URLConnection connection = proxy == null ? url.openConnection() : url.openConnection(proxy);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			Properties answer = new Properties();
			try (InputStream in = connection.getInputStream()) {
				answer.load(in);
			}
			info = new LicenseInformation(key, Long.parseLong(answer.getProperty("timeRemaining", "0")));
			info.company = answer.getProperty("company");
			info.lfd = Long.parseLong(answer.getProperty("lfd", "0"));
		} catch (IOException | NumberFormatException e) {
			if (!quiet) {
				System.out.println("license server: " + e);
			}
		}
		return info;
	}

	/** The licence an offline installation keeps in the registry, or null. */
	public static LicenseInformation readOfflineSetup() {
		return EmptyChecks.fromJson(Registry.read("license"), LicenseInformation.class);
	}

	public boolean writeToRegistry() {
		return Registry.write("license", EmptyChecks.toJson(this));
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
