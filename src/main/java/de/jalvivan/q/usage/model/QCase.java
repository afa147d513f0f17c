package de.jalvivan.q.usage.model;

import java.util.Date;

/**
 * One finished or cancelled case; the duration is in minutes.
 */
public final class QCase {

	private final long caseNumber;
	private boolean canceled;
	private Date date;
	private long duration;

	public QCase(long caseNumber) {
		this.caseNumber = caseNumber;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
