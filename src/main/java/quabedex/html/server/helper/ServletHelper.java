package quabedex.html.server.helper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

import javax.servlet.http.HttpServletResponse;

import quabedex.html.server.SurveyServer;

/**
 * The servlet's scheduler task, run by its own thread: every minute it notes the load (interviews, memory) in the
 * request log, which keeps the last day; handle answers action downloadrequestlog with it.
 */
public final class ServletHelper extends Thread {

	private final SurveyServer server;
	private final LinkedList<String> log = new LinkedList<>();

	public ServletHelper(SurveyServer server) {
		this.server = server;
		start();
	}

	public Thread getThread() {
		return this;
	}

	@Override
	public void run() {
		while (server.isServerActive()) {
			Runtime r = Runtime.getRuntime();
			synchronized (log) {
				log.add(String.format("%tF %<tT interviews_total=%d interviews_current=%d mem_used=%dM",
						new Date(), server.getRegistry().getTotalInterviews(),
						server.getRegistry().getCurrentInterviews(), (r.totalMemory() - r.freeMemory()) >> 20));
				if (log.size() > 1440)
					log.removeFirst();
			}
			try {
				sleep(60000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void handle(HttpServletResponse response) {
		response.setContentType("text/plain");
		response.setHeader("Content-Disposition", "attachment; filename=\"request.log\"");
		try {
			PrintWriter out = response.getWriter();
			synchronized (log) {
				log.forEach(out::println);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
