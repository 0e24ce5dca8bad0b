/*
 * Holds named int codes, numbered from 1001 upward, that label requests by record type and action
 * (add or update) and by other actions such as sync, enabling Bluetooth or NFC, password change,
 * graph views, image capture or loading, cropping, sharing and nearby devices. They are plain
 * constants with no behaviour.
 */
package com.obbetia.connect.healthmanager.core.util;

/**
 * Identifiers for requests, including where they originated from.
 *
 */
public class RequestIdentifier {

	public static final int SCALE_ADD_RECORD = 1001;
	public static final int SCALE_UPDATE_RECORD = 1002;
	public static final int BLOOD_PRESSURE_ADD_RECORD = 1003;
	public static final int BLOOD_PRESSURE_UPDATE_RECORD = 1004;
	public static final int GLUCOSE_ADD_RECORD = 1005;
	public static final int GLUCOSE_UPDATE_RECORD = 1006;
	public static final int MEDICATION_ADD_RECORD = 1007;
	/**
	 * Medication codes are not declared in numeric order: reference add is 1009 and update is
	 * 1008, so check values, not positions, when adding a code.
	 */
	public static final int MEDICATION_REF_ADD_RECORD = 1009;

	public static final int MEDICATION_UPDATE_RECORD = 1008;
	public static final int MEDICATION_REF_UPDATE_RECORD = 1010;
	
	public static final int AUTOMATIC_SYNC = 1011;
	public static final int ENABLE_BLUETOOTH = 1012;
	public static final int ENABLE_NFC = 1013;

	public static final int CHANGE_PASSWORD = 1014;
    public static final int SCALE_CURRENT_GRAPH = 1015;
    public static final int ACTIVITY_SENSOR_CURRENT_GRAPH = 1016;
    public static final int SLEEP_ADD_RECORD = 1017;
    public static final int SLEEP_UPDATE_RECORD = 1018;
    public static final int ACTIVITY_SENSOR_ADD_RECORD = 1019;
    public static final int ACTIVITY_SENSOR_UPDATE_RECORD = 1020;

	/**
	 * Values 1021 to 1028 and 1032 are not assigned here.
	 */
	public static final int	RESULT_CAPTURE_IMAGE				=	1031;
	public static final int RESULT_LOAD_IMAGE					=	1030;
	public static final int REQUEST_SHARE						=	1029;
	public static final int REQUEST_NEARBY_DEVICE 				= 	1033;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE 	= 	1034;
    public static final int REQUEST_DEVICE_DISCONNECT 			= 	1031;
}
