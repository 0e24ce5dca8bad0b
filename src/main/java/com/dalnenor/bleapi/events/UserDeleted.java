/*
 * Event carrying a single int status code from its constructor.
 */
package com.dalnenor.bleapi.events;

public class UserDeleted {
	private int status;

	public int getStatus() {
		return status;
	}

	public UserDeleted(int status) {

		this.status = status;
	}
}
