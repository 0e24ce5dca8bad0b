/*
 * Carries no data; the event's type alone signals the finished read.
 */
package com.dalnenor.bleapi.events;

/**
 * Marker event: the user list of an SBF72/SBF73 scale was read into the device configuration's
 * usersOnDevices.
 */
public class GetUsersList {
	public GetUsersList() {

	}
}
