package quabedex.html.server;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import quabedex.stubs.LicenseServer;

/**
 * Base of the HTTP tests: starts the web app once per JVM in embedded Jetty, as mvn jetty:run serves it, on a copy of
 * the app folder (APP, system property appRoot) whose qonline.cfg points every folder into the copy; each test
 * instance talks to it through its own cookie-keeping client (one session).
 */
public abstract class WebAppTest {
	protected static final Path APP;
	protected static final String URL;

	static {
		try {
			Path shipped = Paths.get("src/main/webapp/WEB-INF/app");
			APP = Files.createTempDirectory("app");
			try (Stream<Path> files = Files.walk(shipped)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// a survey's data folder holds the cases of servers run from the project, not shipped data
					if (!file.equals(shipped) && !shipped.relativize(file).toString().matches("surveys/[^/]+/data(/.*)?"))
						Files.copy(file, APP.resolve(shipped.relativize(file).toString()));
				}
			}
			System.setProperty("appRoot", APP.toString());
			Server jetty = new Server(0);
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setResourceBase("src/main/webapp");
			ServletHolder servlet = context.addServlet(SurveyServlet.class, "/SurveyServlet");
			servlet.getRegistration().setMultipartConfig(new MultipartConfigElement(APP.toString()));
			context.addServlet(LicenseServer.class, "/licenseserver");
			context.addServlet(DefaultServlet.class, "/");
			jetty.setHandler(context);
			jetty.start();
			int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			Path cfg = APP.resolve("qonline.cfg");
			Files.writeString(cfg, Files.readString(cfg).replace("src/main/webapp/WEB-INF/app/", APP + "/")
					.replace("=target/", "=" + APP + "/").replace("localhost:8080", "localhost:" + port)
					.replace("maxIdleSeconds=600", "maxIdleSeconds=4").replace("timeOutCheckInterval=60", "timeOutCheckInterval=1"));
			URL = "http://localhost:" + port + "/SurveyServlet";
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	protected HttpResponse<String> send(HttpRequest request) throws Exception {
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** GET SurveyServlet?query, the body. */
	protected String get(String query) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(URL + "?" + query)).build()).body();
	}

	/** POST SurveyServlet with the form fields name, value, name, value ..., the body. */
	protected String post(String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(URL))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build()).body();
	}

	/** POST SurveyServlet as multipart/form-data: the fields name, value ..., then, unless content is null, the file part; the body. */
	protected String multipart(String filePart, String fileName, byte[] content, String... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		if (content != null) {
			body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"" + filePart + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.writeBytes(content);
			body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.writeBytes("--b--\r\n".getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build()).body();
	}

	/** GET SurveyServlet?query, the whole response with its body as bytes. */
	protected HttpResponse<byte[]> download(String query) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(URL + "?" + query)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Logs this client's session in as the shipped admin; the admin menu. */
	protected String loginAsAdmin() throws Exception {
		return post("action", "initiallogin", "company", "demo", "name", "admin", "password", "admin");
	}
}
