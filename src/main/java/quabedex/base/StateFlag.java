package quabedex.base;

/** A boolean switch shared between threads; as a maintenance state, true means online. */
public class StateFlag implements MaintenanceState {
	private volatile boolean value;

	public StateFlag(boolean value) {
		this.value = value;
	}

	public boolean get() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}

	@Override
	public boolean isOnline() {
		return value;
	}
}
