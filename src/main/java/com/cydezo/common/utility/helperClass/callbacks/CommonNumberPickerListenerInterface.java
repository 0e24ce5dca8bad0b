/*
 * Implemented by screens that open the picker; a single call delivers the chosen value's model.
 */
package com.cydezo.common.utility.helperClass.callbacks;

import com.cydezo.models.CommonPickerListenerModel;

/**
 * Receives the value chosen in a CommonNumberPickerDialog.
 */
public interface CommonNumberPickerListenerInterface {

    void setGoalSetting(CommonPickerListenerModel commonPickerListenerModel);
}
