package quabedex.base.datatransfer.requests.upload;

import java.io.IOException;
import java.net.Proxy;

import quabedex.base.Ressources.SU_RETURN_CODE;

/**
 * Asks another survey server whether the given account may upload the survey there.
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

	public SU_RETURN_CODE send() throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}
}
