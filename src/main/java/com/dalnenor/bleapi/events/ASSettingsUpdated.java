/*
 * Empty event object; no fields, so its type is the whole message.
 */
package com.dalnenor.bleapi.events;

public class ASSettingsUpdated {

    public ASSettingsUpdated()
    {

    }
}
