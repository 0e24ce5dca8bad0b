package com.dalnenor.bleapi.events;

/**
 * Event will be triggered when SBF 70 scale  found from scanning
 */
public class SBF70ScaleFound {

    /**
     * Marker event; it carries no device or scan data.
     */
    public SBF70ScaleFound() {
    }

}
