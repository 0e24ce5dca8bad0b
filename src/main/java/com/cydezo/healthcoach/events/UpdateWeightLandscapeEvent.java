package com.cydezo.healthcoach.events;

/**
 * This is the event POJO to notify the GUI of a Weight scale value update
 */

public class UpdateWeightLandscapeEvent {

}
