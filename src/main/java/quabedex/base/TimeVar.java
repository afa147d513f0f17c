/*
 * Reads the wall-clock time of day as a six-digit number and exports it in six columns.
 */
package quabedex.base;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Current daytime as a number (HHMMSS).
 */
public class TimeVar extends DateVar {
	public TimeVar(String name, boolean live, Navigator nav) {
		super(name, live, nav);
	}

	/** HHMMSS */
	@Override
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(1, 6, "0");
	}

	@Override
	protected double now() {
		// At 09:05:07 the text "090507" parses to 90507.0, so leading zeros vanish from the
		// number.
		return Double.parseDouble(LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
	}
}
