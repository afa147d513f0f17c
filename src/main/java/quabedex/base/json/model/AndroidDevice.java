package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

/** The Android device connected through adb, as shown in the device manager: the surveys on it and the app's kiosk flags. */
public class AndroidDevice {
	public boolean noDevice, appBlock, netBlock, autostartAppBlock, autostartNetBlock;
	public String errMsg, model, serial;
	public List<String> surveys = new LinkedList<>();

	public String getDescription() {
		return model + " (" + serial + ")";
	}
}
