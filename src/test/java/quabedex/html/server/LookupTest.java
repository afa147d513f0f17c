package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The public look-ups of the interview pages: a survey's datalist, and the address searches (MiDPOI, MiLPOI). */
class LookupTest extends WebAppTest {
	private static final String EMPTY = "[{\"label\":\"Keine Suchergebnisse.\",\"value\":\"empty\"}]";

	@Test
	void datalistOfTheDealerSurvey() throws Exception {
		loginAsAdmin();
		get("action=checkskript2&survey=dealer");
		String list = "action=readfromdatalist&survey=dealer&name=models&";
		assertEquals("[{\"value\":\"3\",\"model\":\"Panda\",\"brand\":\"Fiat\"},"
				+ "{\"value\":\"4\",\"model\":\"Punto\",\"brand\":\"Fiat\"}]", get(list + "param=brand&input=FIAT"));
		assertEquals("[]", get(list + "input=xyz"));
		assertEquals(3, get(list + "input=o").split("\"value\"").length - 1);
		assertEquals("[]", get(list + "input=o&matchFromLineStart=true"));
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
}
