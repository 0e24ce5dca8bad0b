package com.cydezo.common.utility.helperClass.callbacks;

/**
 * This is the event POJO to notify the GUI of a Weight scale value update
 */

public class UpdateWeightLandscapeEvent {

}
