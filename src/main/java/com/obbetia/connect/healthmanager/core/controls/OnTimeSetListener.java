/*
 * Callback that receives an hour and minute along with an EditText.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.widget.EditText;

public interface OnTimeSetListener {
    void onTimeSet(int hourOfDay, int minute, EditText editText);
}
