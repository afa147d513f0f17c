/*
 * Stand-in for the table program (GTC) that qonline.cfg's gtcApp names; RessourceAccess.createGtcTable runs it as
 * java -cp <PDF library> GtcTables.java <data file> <type> <table file>. It writes a plain frequency table (each
 * variable's values with their counts and percentages of the cases) of the data file (';'-separated, a line of the
 * variable names, then a line per case) as type html, exceloutashtml (an HTML table for spreadsheets), officeexport
 * (';'-separated text) or printfilepdf (PDF).
 */
package quabedex.stubs;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public final class GtcTables {
	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(args[0]));
		String[] names = lines.get(0).split(";", -1);
		List<Map<String, Integer>> counts = new LinkedList<>();
		for (int i = 0; i < names.length; i++) {
			counts.add(new TreeMap<>());
			for (String line : lines.subList(1, lines.size())) {
				String[] values = line.split(";", -1);
				counts.get(i).merge(i < values.length ? values[i] : "", 1, Integer::sum);
			}
		}
		List<String[]> rows = new LinkedList<>();
		rows.add(new String[] { "variable", "value", "count", "%" });
		for (int i = 0; i < names.length; i++) {
			for (Map.Entry<String, Integer> count : counts.get(i).entrySet()) {
				rows.add(new String[] { names[i], count.getKey(), String.valueOf(count.getValue()),
						String.format(Locale.ROOT, "%.1f", 100.0 * count.getValue() / (lines.size() - 1)) });
			}
		}
		if (args[1].equals("printfilepdf")) {
			Document document = new Document();
			PdfWriter.getInstance(document, new FileOutputStream(args[2]));
			document.open();
			document.add(new Paragraph("Frequency table (" + (lines.size() - 1) + " cases)"));
			PdfPTable table = new PdfPTable(4);
			rows.forEach(row -> List.of(row).forEach(table::addCell));
			document.add(table);
			document.close();
			return;
		}
		if (!List.of("html", "exceloutashtml", "officeexport").contains(args[1])) {
			throw new IllegalArgumentException("unknown table type " + args[1]);
		}
		boolean text = args[1].equals("officeexport");
		StringBuilder out = new StringBuilder(text ? "" : "<html><body><table border=\"1\">\n");
		for (String[] row : rows) {
			out.append(text ? "" : "<tr>");
			for (int i = 0; i < row.length; i++) {
				out.append(text ? (i == 0 ? "" : ";") + row[i] : "<td>" + row[i].replace("&", "&amp;").replace("<", "&lt;") + "</td>");
			}
			out.append(text ? "\n" : "</tr>\n");
		}
		Files.writeString(Paths.get(args[2]), text ? out : out.append("</table></body></html>\n"));
	}
}
