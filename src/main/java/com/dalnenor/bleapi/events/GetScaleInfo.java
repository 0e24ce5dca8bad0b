/*
 * Empty marker object; receiving an instance is the whole notification.
 */
package com.dalnenor.bleapi.events;

public class GetScaleInfo {

    public GetScaleInfo()
    {

    }
}
