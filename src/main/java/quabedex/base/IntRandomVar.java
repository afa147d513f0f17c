package quabedex.base;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random integer from min to max (both included), drawn when the variable is created.
 */
public class IntRandomVar extends Question {
	public IntRandomVar(String name, int min, int max, Navigator nav) {
		super(name, nav);
		setValue(new NumValue(ThreadLocalRandom.current().nextInt(min, max + 1)));
	}
}
