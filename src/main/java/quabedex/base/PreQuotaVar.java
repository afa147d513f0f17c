package quabedex.base;

/**
 * Prequota variable named base.suffix.
 */
public class PreQuotaVar extends Question {
	public PreQuotaVar(String base, String suffix, Navigator nav) {
		super(base + "." + suffix, nav);
	}
}
