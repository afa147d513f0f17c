package quabedex.base.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Case ids in links for anonymous requests: "<id>-<survey>" in URL-safe Base64. */
public final class CaseIdCodec {
	public static String encode(String survey, String id) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString((id + "-" + survey).getBytes(StandardCharsets.UTF_8));
	}

	/** The decoded "<id>-<survey>"; a key that is no encoded id gives null, or itself when lenient. */
	public static String decode(String key, boolean lenient) {
		try {
			return new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return lenient ? key : null;
		}
	}
}
