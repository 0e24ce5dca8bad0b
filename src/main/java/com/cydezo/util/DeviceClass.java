/*
 * Holds one device class for display: whether it is shown, its name and its position. Sorting
 * follows that position, and getViewType turns the name into a view type code.
 */
package com.cydezo.util;

public class DeviceClass implements Comparable<DeviceClass> {
	public static final int WEIGHT = 0;
	public static final int BLOODPRESSURE = 1;
	public static final int BLOODGLUCOSE = 2;
	public static final int ACTIVITY = 3;
	public static final int SLEEP = 4;
	private boolean showDevice;
	private String name;
	private int index;

	public boolean isShowDevice() {
		return showDevice;
	}

	public void setShowDevice(boolean showDevice) {
		this.showDevice = showDevice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;

	}

	public void setIndex(int index) {
		this.index = index;

	}

	public int getIndex() {
		return index;
	}

	public int getViewType() {
		// Codes 0 to 4 line up with the constants above and an unknown name gives -1; name must be
		// set first.
		if (name.equals("Scale")) {
			return 0;
		} else if (name.equals("BloodPressure")) {
			return 1;
		} else if (name.equals("BloodGlucose")) {

			return 2;
		} else if (name.equals("Activity")) {
			return 3;
		} else if (name.equals("Sleep")) {
			return 4;
		}
		return -1;
	}

	@Override
	public int compareTo(DeviceClass another) {

		// Sorts ascending by index, e.g. index 2 against 5 gives -3.
		return index - another.index;
	}
}
