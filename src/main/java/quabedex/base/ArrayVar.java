package quabedex.base;

import quabedex.base.enums.VARSTATE;

/**
 * Array of numeric values; init mode 1 starts every element missing, mode 2 with its position.
 */
public class ArrayVar extends Question {
	protected final NumValue[] elements;
	protected final boolean readOnly;

	public ArrayVar(String name, int size, Navigator nav, boolean readOnly, int initMode, VARTYPE type) {
		super(name, nav);
		this.readOnly = readOnly;
		varType = type;
		elements = new NumValue[size];
		for (int i = 0; i < size; i++) {
			elements[i] = initMode == 2 ? new NumValue(i + 1) : new NumValue(0.0, VARSTATE.missing);
		}
	}

	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	public String getValueString() {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	@Override
	public void setValueText(String text) {
		throw new UnsupportedOperationException("gap: [C2]");
	}
}
