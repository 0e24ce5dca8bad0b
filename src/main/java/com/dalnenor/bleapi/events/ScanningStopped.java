/*
 * Event stamped with the current time when it is constructed.
 */
package com.dalnenor.bleapi.events;

import java.util.Date;

public class ScanningStopped {
	private Date time = null;

	public ScanningStopped() {
		time = new Date();
	}

	public Date getTime() {
		return time;
	}
}
