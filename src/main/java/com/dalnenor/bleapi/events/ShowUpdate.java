/*
 * Event wrapping one String passed in and returned unchanged by getData.
 */
package com.dalnenor.bleapi.events;

public class ShowUpdate {
	private String data;

	public ShowUpdate(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
