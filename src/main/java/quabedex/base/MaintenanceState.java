package quabedex.base;

/** Whether the server takes requests or shows the maintenance page. */
public interface MaintenanceState {
	boolean isOnline();
}
