/*
 * Keeps the running interviews (CaseView) mapped to the session id each was registered under, plus
 * a count of registrations since the registry was created. Every method that touches the map is
 * synchronized on the instance, or delegates to one that is, and the listing methods return new
 * lists, so callers can walk them while other threads register or unregister. Lookups go through
 * find (survey and case number, optionally narrowed to a session) or findActiveCases (respondent,
 * with the caller's session first). collectTimedOut picks the views whose last access is older
 * than the idle limit.
 */
package quabedex.html.server;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import quabedex.html.qview.CaseView;

/**
 * The live interviews, each with the session it was registered under.
 */
public final class CaseRegistry {

	/**
	 * A LinkedHashMap keeps registration order, so find returns the earliest registered match and
	 * the lists come out in that order. Registering a view again only replaces its session; it
	 * keeps its place.
	 */
	private final Map<CaseView, String> sessions = new LinkedHashMap<>();
	/**
	 * Counts registrations and is never lowered by unregister, so it can exceed the current size.
	 */
	private int total;

	public synchronized void register(CaseView view, String sessionId) {
		// put returns the previous session, so total grows when the view was absent or had been
		// registered with a null session.
		if (sessions.put(view, sessionId) == null)
			total++;
	}

	public synchronized void unregister(CaseView view) {
		sessions.remove(view);
	}

	/**
	 * @param sessionId restricts the match to this session unless null or empty
	 */
	public synchronized CaseView find(String survey, String lfd, String sessionId) {
		// A linear scan over all registered views; the first match in registration order wins.
		for (Map.Entry<CaseView, String> entry : sessions.entrySet()) {
			CaseView view = entry.getKey();
			// A null or empty sessionId matches views of any session; otherwise the stored session
			// must equal it exactly.
			if (view.getSurvey().equals(survey) && view.getLfd().equals(lfd)
					&& (sessionId == null || sessionId.isEmpty() || sessionId.equals(entry.getValue())))
				return view;
		}
		return null;
	}

	public CaseView findCase(String survey, String lfd, String sessionId) {
		return find(survey, lfd, sessionId);
	}

	public CaseView get(String survey, String lfd, String sessionId) {
		return find(survey, lfd, sessionId);
	}

	public CaseView getOpenCase(String survey, String lfd, String sessionId) {
		return find(survey, lfd, sessionId);
	}

	/** @return the respondent's interviews in the survey, those of the given session first */
	public synchronized LinkedList<CaseView> findActiveCases(String survey, String respId, String sessionId) {
		LinkedList<CaseView> found = new LinkedList<>();
		for (Map.Entry<CaseView, String> entry : sessions.entrySet()) {
			CaseView view = entry.getKey();
			if (view.getSurvey().equals(survey) && view.getRespid().equals(respId)) {
				// A null sessionId matches no entry here, so every hit is appended and the list
				// keeps registration order.
				if (sessionId != null && sessionId.equals(entry.getValue()))
					found.addFirst(view);
				else
					found.addLast(view);
			}
		}
		return found;
	}

	public CaseView findByRespondentId(String survey, String respId) {
		// peekFirst yields null when the respondent has no interview in the survey.
		return findActiveCases(survey, respId, null).peekFirst();
	}

	public synchronized LinkedList<CaseView> getCases(String survey) {
		LinkedList<CaseView> found = new LinkedList<>();
		for (CaseView view : sessions.keySet()) {
			if (view.getSurvey().equals(survey))
				found.add(view);
		}
		return found;
	}

	public synchronized LinkedList<CaseView> getActiveCases() {
		// A copy of the keys, so the caller's list is unaffected by later register or unregister
		// calls.
		return new LinkedList<>(sessions.keySet());
	}

	/** @return the interviews idle for more than maxIdleSeconds */
	public synchronized LinkedList<CaseView> collectTimedOut(int maxIdleSeconds) {
		LinkedList<CaseView> found = new LinkedList<>();
		// The 1000L factor makes the product a long. Example: with maxIdleSeconds 600, a view
		// counts as timed out when its last access lies more than 600000 ms before now.
		long limit = System.currentTimeMillis() - maxIdleSeconds * 1000L;
		for (CaseView view : sessions.keySet()) {
			if (view.getLastAccess() < limit)
				found.add(view);
		}
		return found;
	}

	/** @return the number of interviews registered since start-up */
	public synchronized int getTotalInterviews() {
		return total;
	}

	public synchronized int getCurrentInterviews() {
		// The number registered right now, unlike getTotalInterviews.
		return sessions.size();
	}
}
