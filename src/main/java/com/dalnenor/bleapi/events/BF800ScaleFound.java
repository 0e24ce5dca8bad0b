/*
 * Stateless marker object; receiving an instance is the entire signal sent.
 */
package com.dalnenor.bleapi.events;

public class BF800ScaleFound {

    public BF800ScaleFound()
    {

    }
}
