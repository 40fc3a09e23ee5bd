package com.pridebex.memefollower.datehandler;

import java.util.Date;

/**
 * One interval of a DateHandler: From is the later instant, To the earlier one.
 */
public class FromTo {

	private final Date from;
	private final Date to;

	public FromTo(Date from, Date to) {
		this.from = from;
		this.to = to;
	}

	public Date getFrom() {
		return from;
	}

	public Date getTo() {
		return to;
	}
}
