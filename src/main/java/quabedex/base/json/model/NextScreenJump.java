package quabedex.base.json.model;

/**
 * A jump from a screen to another target screen, stored with the case.
 */
public class NextScreenJump {
	private String screen;
	private String target;

	public NextScreenJump(String screen, String target) {
		this.screen = screen;
		this.target = target;
	}

	public String getScreen() {
		return screen;
	}

	public String getTarget() {
		return target;
	}
}
