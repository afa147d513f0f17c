package quabedex.base;

/**
 * Duration in milliseconds: the value kept so far plus the time since start().
 */
public class DurationVar extends Question {
	private long startTime = System.currentTimeMillis();

	public DurationVar(String name, Navigator nav) {
		super(name, nav);
		setValue(new NumValue(0.0));
	}

	public void start() {
		startTime = System.currentTimeMillis();
		setValue(new NumValue(0.0));
	}

	/** milliseconds */
	@Override
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(1, 10, "0");
	}

	@Override
	public Value getValue() {
		return new Value(new NumValue(value.value + (System.currentTimeMillis() - startTime)));
	}
}
