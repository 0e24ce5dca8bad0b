/*
 * Event carrying an int device id, readable both as a public field and through getDeviceId.
 */
package com.dalnenor.bleapi.events;

public class UserNotFoundOnScale {
	public int deviceId;

	public int getDeviceId(){ return deviceId;}

    public UserNotFoundOnScale(){
        // Delegates so the default device id is 0.
        this(0);
    }

    public UserNotFoundOnScale(int deviceId) {
        this.deviceId = deviceId;
    }
}
