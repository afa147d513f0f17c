package quabedex.base;

import java.time.LocalDate;

/**
 * Current day of the week, 1 (Monday) to 7 (Sunday).
 */
public class DayOfWeekVar extends DateVar {
	public DayOfWeekVar(String name, boolean live, Navigator nav) {
		super(name, live, nav);
	}

	@Override
	protected double now() {
		return LocalDate.now().getDayOfWeek().getValue();
	}
}
