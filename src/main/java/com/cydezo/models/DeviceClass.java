/*
 * Describes a device entry by name, visibility flag and index; the name maps to one of five
 * view-type constants, and entries sort in ascending index order.
 */
package com.cydezo.models;

public class DeviceClass implements Comparable<DeviceClass>{

    public static final int WEIGHT = 0;
    public static final int BLOODPRESSURE = 1;
    public static final int BLOODGLUCOSE = 2;
    public static final int ACTIVITY = 3;
    public static final int SLEEP = 4;

    private boolean showDevice;
    private String name;
    private int index;

    public boolean isShowDevice()
    {
        return showDevice;
    }


    public void setShowDevice(boolean showDevice)
    {
        this.showDevice = showDevice;
    }



    public String getName() {
        return name;
    }

    public void setName(String name)
    {
        this.name= name;
    }

    public void setIndex(int index)
    {
        this.index = index ;
    }
    public int getIndex()
    {
        return index;
    }

    /**
     * Compares the name exactly and case-sensitively, e.g. "Scale" gives WEIGHT (0) and "Sleep"
     * gives SLEEP (4); any other name gives -1, and a null name throws NullPointerException.
     */
    public int getViewType() {
        if(name.equals("Scale"))
        {
            return WEIGHT;
        }
        else if(name.equals("BloodPressure"))
        {
            return BLOODPRESSURE;
        }
        else if(name.equals("BloodGlucose"))
        {
            return BLOODGLUCOSE;
        }
        else if(name.equals("Activity"))
        {
            return ACTIVITY;
        }
        else if(name.equals("Sleep"))
        {
            return SLEEP;
        }
        else
            return -1;

    }

    /**
     * Subtracts indexes, so index 2 against index 5 gives -3 and sorts first; equal indexes give
     * 0.
     */
    @Override
    public int compareTo(DeviceClass dc) {
        return this.index - dc.index;
    }
}
