package com.dalnenor.bleapi.events;

/**
 * This event is to get two different values b/w two to methods of u2262
 */
public class CheckAssignUserStatus {

    /**
     * A public field with the same name as isPinRight(). Both give the same value.
     */
    public boolean isPinRight;
    public String deviceName;

    public CheckAssignUserStatus(boolean isPinRight, String deviceName)
    {
        this.isPinRight = isPinRight;
        this.deviceName = deviceName;

    }

    public boolean isPinRight() {
        return isPinRight;
    }
}
