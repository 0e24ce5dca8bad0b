/*
 * Event carrying a single int status code from its constructor.
 */
package com.dalnenor.bleapi.events;

public class UserCreated {
	private int status;

	public int getStatus() {
		return status;
	}

	public UserCreated(int status) {
		this.status = status;
	}
}
