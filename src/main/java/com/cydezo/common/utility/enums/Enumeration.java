package com.cydezo.common.utility.enums;

public class Enumeration {

	/**
	 * The numeric values are stable codes, returned by getValue, for which screen asked for data.
	 */
	public enum DataRequestedFrom {
		/** Overview Screen */
		OVERVIEW(0),
		/** Data List Screen */
		DATALIST(1),
		/** Both screens */
		BOTH(2);

		private int value;

		private DataRequestedFrom(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
