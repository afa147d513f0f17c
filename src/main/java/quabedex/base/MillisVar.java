/*
 * Overrides DateVar's now() so that it gives the wall-clock time in milliseconds, as a double.
 */
package quabedex.base;

/**
 * Current time in milliseconds since 1970.
 */
public class MillisVar extends DateVar {
	public MillisVar(String name, boolean live, Navigator nav) {
		super(name, live, nav);
	}

	@Override
	protected double now() {
		return System.currentTimeMillis();
	}
}
