/*
 * Callback that receives a date as year, month and day integers.
 */
package com.obbetia.connect.healthmanager.core.controls;

public interface OnDateSetListener {
    void onDateSet(int year, int month, int day);
}
