package quabedex.html.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.upload.UploadCheckRequest;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;

/**
 * Moves surveys between servers: answers another server's upload check (action=clientrequest)
 * and sends a survey package to another server.
 */
public final class ReportHandler {

	private final SurveyServer server;

	public ReportHandler(SurveyServer server) {
		this.server = server;
	}

	/** The answer to an UploadCheckRequest: NO_ACCESS without a login that edits surveys, else ACK, SURVEY_EXISTS or ACTIVE. */
	public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID login)
			throws IOException {
		String survey = request.getParameter("survey");
		RessourceAccess access = server.getPrimaryAccess();
		boolean exists = access.surveyExists(survey);
		SurveySettings settings = exists ? access.getSurveySettings(survey) : null;
		SU_RETURN_CODE code = login == null || !login.hasRight(USERRIGHT.editsurvey) ? SU_RETURN_CODE.NO_ACCESS
				: !exists ? SU_RETURN_CODE.ACK
				: settings != null && settings.isActive() ? SU_RETURN_CODE.ACTIVE : SU_RETURN_CODE.SURVEY_EXISTS;
		response.setContentType("text/plain");
		response.getWriter().write(code.name());
	}

	/**
	 * Checks the target again, then posts the package as the target's handleUpload reads it (a surveyzip upload with the
	 * login); the progress shows the share sent. ACK when the target answers "valid".
	 */
	public SU_RETURN_CODE uploadSurvey(Progress progress, String target, LoginID login, String survey, File zip,
			boolean backup) {
		try {
			UploadCheckRequest check = new UploadCheckRequest(target, login.getLogin(), login.getAccount(), login.getPassword(), survey);
			check.setProxy(server.getProxy());
			SU_RETURN_CODE code = check.send();
			if (code != SU_RETURN_CODE.ACK && code != SU_RETURN_CODE.SURVEY_EXISTS)
				return code;
			String boundary = UUID.randomUUID().toString();
			HttpURLConnection connection = UploadCheckRequest.open(target, server.getProxy(), "multipart/form-data; boundary=" + boundary);
			connection.setChunkedStreamingMode(0);
			try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(zip)) {
				String[] fields = { FileTransferType.getParameterName(), FileTransferType.SURVEYZIP.getValue(), "surveyname", survey,
						"filename", zip.getName(), "backup", backup ? "backup" : "", "company", login.getLogin(), "clientname",
						login.getAccount(), "clientpass", login.getPassword() };
				StringBuilder head = new StringBuilder();
				for (int i = 0; i < fields.length; i += 2)
					head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
							.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
				head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
						.append(zip.getName()).append("\"\r\nContent-Type: application/zip\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				byte[] buffer = new byte[65536];
				long sent = 0;
				for (int n; (n = in.read(buffer)) > 0; sent += n) {
					out.write(buffer, 0, n);
					progress.setStatusText((sent + n) * 100 / zip.length() + " %");
				}
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			// handleUpload answers valid or invalid; any other page means it refused the login
			return answer.equals("valid") ? SU_RETURN_CODE.ACK : answer.equals("invalid") ? SU_RETURN_CODE.TRANSFER_ERROR : SU_RETURN_CODE.NO_ACCESS;
		} catch (IOException e) {
			return SU_RETURN_CODE.SERVER_CONNECT_ERROR;
		}
	}
}
