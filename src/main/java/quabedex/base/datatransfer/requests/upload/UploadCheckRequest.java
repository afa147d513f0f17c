package quabedex.base.datatransfer.requests.upload;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import quabedex.base.Ressources.SU_RETURN_CODE;

/**
 * Asks another survey server whether the given account may upload the survey there: posts action=clientrequest with
 * the login (company, clientname, clientpass) and the survey; the server answers with an SU_RETURN_CODE name.
 */
public final class UploadCheckRequest {

	private final String target;
	private final String company;
	private final String account;
	private final String password;
	private final String survey;
	private Proxy proxy;

	public UploadCheckRequest(String target, String company, String account, String password, String survey) {
		this.target = target;
		this.company = company;
		this.account = account;
		this.password = password;
		this.survey = survey;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/** A POST to the target server, through the proxy when there is one, of the given content type. */
	public static HttpURLConnection open(String target, Proxy proxy, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	public SU_RETURN_CODE send() throws IOException {
		StringBuilder form = new StringBuilder("action=clientrequest");
		String[] fields = { "company", company, "clientname", account, "clientpass", password, "survey", survey };
		for (int i = 0; i < fields.length; i += 2)
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection connection = open(target, proxy, "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		try {
			return SU_RETURN_CODE.valueOf(answer);
		} catch (IllegalArgumentException e) {
			return SU_RETURN_CODE.NACK;
		}
	}
}
