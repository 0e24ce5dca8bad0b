/*
 * Stateless event class whose instance marks a completed settings write.
 */
package com.dalnenor.bleapi.events;

public class AS80UserSettingSetSuccessfully {

    public AS80UserSettingSetSuccessfully()
    {

    }
}
