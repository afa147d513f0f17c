package quabedex.base.json.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.servlet.http.Cookie;

import quabedex.base.misc.EmptyChecks;

/** The cookie that lets a browser re-enter a running case; its value is the JSON of this object in URL-safe Base64. */
public class CaseCookie {
	public static final String NAME = "GESSQ_CASE_COOKIE";
	private final String survey, respId;
	private final long caseNumber;
	public long timestamp = System.currentTimeMillis();

	public CaseCookie(String survey, String respId, long caseNumber) {
		this.survey = survey;
		this.respId = respId;
		this.caseNumber = caseNumber;
	}

	public Cookie toCookie() {
		return new Cookie(NAME, Base64.getUrlEncoder().encodeToString(EmptyChecks.toJson(this).getBytes(StandardCharsets.UTF_8)));
	}

	/** The cookie's case, or null when its value is no case cookie. */
	public static CaseCookie fromCookie(Cookie cookie) {
		try {
			return EmptyChecks.fromJson(new String(Base64.getUrlDecoder().decode(cookie.getValue()), StandardCharsets.UTF_8),
					CaseCookie.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CaseCookie)) {
			return false;
		}
		CaseCookie o = (CaseCookie) other;
		return Objects.equals(survey, o.survey) && Objects.equals(respId, o.respId) && caseNumber == o.caseNumber
				&& timestamp == o.timestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(survey, respId, caseNumber, timestamp);
	}
}
