package quabedex.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A sort order taken from the values of an array variable: its elements are the positions in the order shown.
 */
public class ArraySortOrder extends SortOrder {
	private final Navigator navigator;
	private final ArrayVar array;

	public ArraySortOrder(Navigator navigator, String name, ArrayVar array) {
		super(name);
		this.navigator = navigator;
		this.array = array;
	}

	@Override
	protected List<Integer> getPositions() {
		List<Integer> positions = new ArrayList<>();
		for (NumValue element : array.elements) {
			positions.add(element.state == quabedex.base.enums.VARSTATE.missing ? 0 : (int) element.value);
		}
		return positions;
	}
}
