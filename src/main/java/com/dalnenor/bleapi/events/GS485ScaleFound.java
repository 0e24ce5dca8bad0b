package com.dalnenor.bleapi.events;

/**
 * Event for a detected GS485 scale.
 */
public class GS485ScaleFound {
}
