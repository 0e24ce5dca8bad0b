package com.dalnenor.bleapi.events;

/**
 * This event is used by the bf800 module
 * to get the module version.
 */
public class ModuleVersionReceived {

    private int status;

    /**
     * The status code is kept as given and is not interpreted here.
     */
    public ModuleVersionReceived(int status){

        this.status = status;
    }


    public int getStatus()
    {
        return status;
    }
}
