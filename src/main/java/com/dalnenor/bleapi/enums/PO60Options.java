/*
 * Three constants, each holding a string equal to its own name and an int index of 0, 1 or 2; both
 * fields are package-private.
 */
package com.dalnenor.bleapi.enums;

public enum PO60Options {
    writedatetimePO60("writedatetimePO60",0 ),
    getMeasurementDataPO60("getMeasurementDataPO60",1 ) ,
    getNextMeasuremenDataPO60("getNextMeasuremenDataPO60", 2);

    String mstring;
    int mValue;
    PO60Options (String mstring,int mValue) {
        this.mstring = mstring;
        this.mValue = mValue;
    }
}
