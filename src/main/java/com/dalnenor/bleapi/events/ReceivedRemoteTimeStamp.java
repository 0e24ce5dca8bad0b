/*
 * Wraps a long timestamp, read as milliseconds since the Unix epoch, in a Date built at
 * construction.
 */
package com.dalnenor.bleapi.events;

import java.util.Date;

public class ReceivedRemoteTimeStamp {
	private Date time;

	public ReceivedRemoteTimeStamp(long timestamp) {
		time = new Date(timestamp);
	}

	public Date getTime() {
		return time;
	}
}
