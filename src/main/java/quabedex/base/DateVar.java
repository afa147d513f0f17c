package quabedex.base;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Current date as a number (YYYYMMDD), taken at creation; a live variable takes it again on
 * update().
 */
public class DateVar extends Question {
	private final boolean live;

	public DateVar(String name, boolean live, Navigator nav) {
		super(name, nav);
		this.live = live;
		setValue(new NumValue(now()));
	}

	protected double now() {
		return Double.parseDouble(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	/** YYYYMMDD */
	@Override
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(1, 8, "0");
	}

	public void update() {
		if (live) {
			setValue(new NumValue(now()));
		}
	}
}
