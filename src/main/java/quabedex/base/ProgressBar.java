package quabedex.base;

/**
 * The progress bar of an interview; its state is stored with the case as "(position)".
 */
public class ProgressBar {
	private int width;
	private int max;
	private int position;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getState() {
		return "(" + position + ")";
	}
}
