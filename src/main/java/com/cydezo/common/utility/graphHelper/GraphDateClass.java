/*
 * Holds one picker period as three strings, stored and returned unchanged without parsing or
 * checking.
 */
package com.cydezo.common.utility.graphHelper;

/**
 * One period of a chart's period picker: the text shown for it and its first and last instant
 * (as database timestamps "yyyy-MM-dd HH:mm:ss").
 */
public class GraphDateClass {

    private String showDate;
    /**
     * Start and end are never compared, so an end before the start is kept as given.
     */
    private String startDate;
    private String endDate;

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
