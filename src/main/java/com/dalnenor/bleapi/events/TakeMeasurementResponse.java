/*
 * Event carrying one int response value fixed at construction and read through getResponseValue.
 */
package com.dalnenor.bleapi.events;

public class TakeMeasurementResponse {
	int responseValue;

	public int getResponseValue() {
		return responseValue;
	}

	public TakeMeasurementResponse(int responseValue) {

		this.responseValue = responseValue;
	}
}
