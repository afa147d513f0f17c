package quabedex.base.json.model;

/** The Android device connected through adb, as shown in the device manager. */
public class AndroidDevice {
	public boolean noDevice;
	public String errMsg, model, serial;

	public String getDescription() {
		return model + " (" + serial + ")";
	}
}
