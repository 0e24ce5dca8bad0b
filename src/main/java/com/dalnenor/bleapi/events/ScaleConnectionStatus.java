package com.dalnenor.bleapi.events;

/**
 * Event holding one boolean; the getter returns the constructor's isConnectionFailed argument
 * unchanged.
 */
public class ScaleConnectionStatus {

	public ScaleConnectionStatus(boolean isConnectionFailed) {
		this.mConnectionStatus = isConnectionFailed;
	}

	private boolean mConnectionStatus;

	public boolean getScaleConnectionStatus() {
		return mConnectionStatus;
	}
}
