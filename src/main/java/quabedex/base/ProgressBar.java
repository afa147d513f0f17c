package quabedex.base;

/**
 * The progress bar of an interview: the number of the screen reached among the main block's screens of a maximum;
 * its state is stored with the case as "(position)".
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

	public int getPosition() {
		return position;
	}

	/** the bar on the page: its width in pixels, filled as far as the position is of the maximum */
	public String toHtml() {
		int percent = max <= 0 ? 0 : Math.min(100, position * 100 / max);
		return "<div class=\"pbar\" style=\"width:" + width + "px\"><div style=\"width:" + percent + "%\">" + percent
				+ "%</div></div>";
	}
}
