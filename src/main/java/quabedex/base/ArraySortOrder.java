package quabedex.base;

/**
 * A sort order taken from the values of an array variable.
 */
public class ArraySortOrder extends SortOrder {
	private final Navigator navigator;
	private final ArrayVar array;

	public ArraySortOrder(Navigator navigator, String name, ArrayVar array) {
		super(name);
		this.navigator = navigator;
		this.array = array;
	}
}
