/*
 * Callback interface with one no-argument method, onDateCancel.
 */
package com.obbetia.connect.healthmanager.core.controls;

public interface OnDateCancelListener {
    void onDateCancel();
}
