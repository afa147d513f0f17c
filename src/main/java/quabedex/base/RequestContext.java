package quabedex.base;

import javax.servlet.http.HttpServletRequest;

/** What an interview takes from the HTTP request: its parameters, the client address and browser. */
public class RequestContext {
	private final HttpServletRequest request;

	public RequestContext(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getRemoteAddress() {
		return request.getRemoteAddr();
	}

	public String getUserAgent() {
		return request.getHeader("User-Agent");
	}

	public String getClientInfo() {
		return getUserAgent() + " [" + getRemoteAddress() + "]";
	}
}
