/*
 * Stand-in for the usage server that UsageTracker reports to (qonline.cfg usageServer points here): it adds up the
 * reported cases per company and answers with the company's total.
 */
package quabedex.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

@WebServlet("/usageserver")
public class UsageServer extends HttpServlet {
	private static final Map<String, Integer> totals = new ConcurrentHashMap<>();

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JsonObject usage = JsonParser.parseReader(request.getReader()).getAsJsonObject();
		int count = 0;
		for (Map.Entry<String, JsonElement> server : usage.getAsJsonObject("cases").entrySet()) {
			for (Map.Entry<String, JsonElement> survey : server.getValue().getAsJsonObject().entrySet()) {
				count += survey.getValue().getAsJsonArray().size();
			}
		}
		response.setContentType("text/plain");
		response.getWriter().println("cases=" + totals.merge(usage.get("name").getAsString(), count, Integer::sum));
	}
}
