/*
 * Drives the servlet's public look-up actions over HTTP through the WebAppTest helpers and
 * compares the exact JSON they return. The datalist test logs in and runs the script check on the
 * dealer survey before querying that survey's lists. The address tests call readfrommiddb and
 * readfrommildb by type without logging in. The last test opens its own PostgreSQL connection to
 * count the server sessions on the MiDPOI and MiLPOI databases before and after a run of refused
 * searches.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The public look-ups of the interview pages: a survey's datalist, and the address searches (MiDPOI, MiLPOI). */
class LookupTest extends WebAppTest {
	/**
	 * The fixed answer for a search without hits; every refused search below must produce exactly
	 * this rather than an error page.
	 */
	private static final String EMPTY = "[{\"label\":\"Keine Suchergebnisse.\",\"value\":\"empty\"}]";

	@Test
	void datalistOfTheDealerSurvey() throws Exception {
		loginAsAdmin();
		get("action=checkskript2&survey=dealer");
		// The shared prefix ends in "&" so that each assertion only appends its own parameters.
		String list = "action=readfromdatalist&survey=dealer&name=models&";
		assertEquals("[{\"value\":\"3\",\"model\":\"Panda\",\"brand\":\"Fiat\"},"
				+ "{\"value\":\"4\",\"model\":\"Punto\",\"brand\":\"Fiat\"}]", get(list + "param=brand&input=FIAT"));
		assertEquals("[]", get(list + "input=xyz"));
		// Splitting on the value key gives one piece more than there are matches, so 3 means three
		// entries contain "o" somewhere; with matchFromLineStart the same input finds none.
		assertEquals(3, get(list + "input=o").split("\"value\"").length - 1);
		assertEquals("[]", get(list + "input=o&matchFromLineStart=true"));
		// With value instead of input, the answer is the single matching object, not an array.
		assertEquals("{\"value\":\"5\",\"model\":\"XC40\",\"brand\":\"Volvo\"}", get(list + "value=5"));
		assertEquals("[]", get("action=readfromdatalist&survey=dealer&name=colours&input=o"));
	}

	@Test
	void addressSearches() throws Exception {
		assertEquals("[{\"label\":\"Bad Homburg vor der Höhe\",\"value\":\"6434001\"},"
				+ "{\"label\":\"Ostheim vor der Rhön\",\"value\":\"9673147\"}]",
				get("action=readfrommiddb&type=gemeinden&term=Vor%20der"));
		assertEquals("[{\"label\":\"Zeil, Frankfurt am Main\",\"value\":\"3\"}]",
				get("action=readfrommiddb&type=strassen&gkz=6412000&term=zei"));
		assertEquals(EMPTY, get("action=readfrommiddb&type=strassen&gkz=frankfurt&term=zei"));
		assertEquals(EMPTY, get("action=readfrommiddb&type=gemeinden&term=nowhere"));
		assertEquals("[{\"label\":\"Frankfurt (Main) Hauptbahnhof\",\"value\":\"1\"},"
				+ "{\"label\":\"Frankfurt-Höchst Bahnhof\",\"value\":\"2\"}]",
				get("action=readfrommildb&type=haltestellen&term=frankfurt%20bahnhof"));
		assertEquals("[{\"label\":\"Lille\",\"value\":\"4\"}]",
				get("action=readfrommildb&type=gemeinden_de_fr_be&land=2&term=LI"));
	}

	/** a search refused for its gkz or land (early return, query error) gives its database connection back */
	@Test
	void refusedAddressSearchesCloseTheirConnections() throws Exception {
		// The count is read over a separate connection to the postgres database, so this
		// connection never shows up among the MiDPOI/MiLPOI sessions being counted.
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
			int before = connections(db);
			for (int i = 0; i < 3; i++) {
				assertEquals(EMPTY, get("action=readfrommiddb&type=strassen&term=zei"));
				assertEquals(EMPTY, get("action=readfrommiddb&type=poi&gkz=x&term=zei"));
				assertEquals(EMPTY, get("action=readfrommildb&type=strassen&term=zei"));
				assertEquals(EMPTY, get("action=readfrommildb&type=gemeinden_de_fr_be&term=li"));
			}
			// A connection may be released after the response arrives, so the count is polled up
			// to 20 times at 100 ms, about two seconds, before the final comparison.
			for (int tries = 0; tries < 20 && connections(db) > before; tries++)
				Thread.sleep(100);
			assertEquals(before, connections(db));
		}
	}

	private static int connections(Connection db) throws Exception {
		try (ResultSet rs = db.createStatement()
				.executeQuery("select count(*) from pg_stat_activity where datname in ('MiDPOI', 'MiLPOI')")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
