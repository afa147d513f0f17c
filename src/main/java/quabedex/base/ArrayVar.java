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
	public NumValue getElement(int index) {
		return index >= 1 && index <= elements.length ? elements[index - 1] : new NumValue(0.0, VARSTATE.missing);
	}

	/** sets the element (from 1); false for a read-only array or an index outside it */
	public boolean setElement(int index, NumValue value) {
		if (readOnly || index < 1 || index > elements.length) {
			return false;
		}
		elements[index - 1] = value;
		return true;
	}

	/** the elements separated by blanks, missing ones as "m" */
	@Override
	public String getValueString() {
		StringBuilder text = new StringBuilder();
		for (NumValue element : elements) {
			text.append(text.length() == 0 ? "" : " ").append(element);
		}
		return text.toString();
	}

	/** the elements from a text as getValueString writes it; elements beyond the text keep their values */
	@Override
	public void setValueText(String text) {
		String[] parts = text.trim().split("\\s+");
		for (int i = 0; i < elements.length && i < parts.length; i++) {
			elements[i] = new NumValue(parts[i]);
		}
	}
}
