package quabedex.html.server;

import java.util.List;

/**
 * A searchable value list of a survey, answering the readfromdatalist requests.
 */
public final class Datalist {

	private boolean matchFromLineStart;

	public void setMatchFromLineStart(boolean matchFromLineStart) {
		this.matchFromLineStart = matchFromLineStart;
	}

	/** @return the entries whose text in column param contains (or starts with) input */
	public List<Object> search(String param, String input) {
		throw new UnsupportedOperationException("gap: [C3]");
	}

	public Object getByValue(Integer value) {
		throw new UnsupportedOperationException("gap: [C3]");
	}
}
