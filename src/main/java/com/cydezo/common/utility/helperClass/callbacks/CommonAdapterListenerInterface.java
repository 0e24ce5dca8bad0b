/*
 * Implemented by screens whose adapter rows carry an EditText; each callback receives that field
 * with the row position.
 */
package com.cydezo.common.utility.helperClass.callbacks;

import android.widget.EditText;

/**
 * Row callbacks of an adapter whose rows hold an input field: the row was tapped, or the row asks
 * for its initial value.
 */
public interface CommonAdapterListenerInterface {

    void itemClick(int position, EditText editText);

    void defaultData(int position, EditText editText);
}
