/*
 * Event carrying one success flag given at construction and returned by isSuccess.
 */
package com.dalnenor.bleapi.events;

public class ShowConsentCodeStatus {

	boolean isSuccess;

	public ShowConsentCodeStatus(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

}
