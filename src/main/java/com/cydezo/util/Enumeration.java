/*
 * DataRequestedFrom tags a data request as overview, data list or both, each with a fixed int.
 */
package com.cydezo.util;

public class Enumeration {
    public enum DataRequestedFrom{
        OVERVIEW(0),
        DATALIST(1),
        BOTH(2);

        private int value;

        private DataRequestedFrom(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }

    }
}
