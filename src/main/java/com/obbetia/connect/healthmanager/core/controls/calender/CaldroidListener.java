package com.obbetia.connect.healthmanager.core.controls.calender;

import android.view.View;

import java.util.Date;

/**
 * CaldroidListener
 * 
 * Caldroid calendar view events
 * 
 */
public abstract class CaldroidListener
{
    /**
     * onSelectDate
     * 
     * Event on click date
     * 
     * @param date
     *            Date
     */
    public abstract void onSelectDate(Date date, View view);

    /**
     * onChangeMonth
     * 
     * Event on month change
     * 
     * @param month
     *            month
     * @param year
     *            year
     */
    public void onChangeMonth(int month, int year)
    {

    }

    /**
     * onLongClickDate
     * 
     * Event for long-click date
     * 
     * @param date
     *            Date
     */
    public void onLongClickDate(Date date, View view)
    {

    }

    /**
     * onCaldroidViewCreated
     * 
     * Event on load of calendar view
     * 
     */
    public void onCaldroidViewCreated()
    {

    }
}
