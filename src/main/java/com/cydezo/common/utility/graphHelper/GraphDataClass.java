/*
 * Plain holder of a chart request. Every field is null or 0 until set, and the setters store
 * values unchecked.
 */
package com.cydezo.common.utility.graphHelper;

/**
 * What a chart asks its data helper for: the period type (Day, Week, MONTH, Year), the graph mode,
 * the value shown (e.g. Weight, Bodyfat) and the period's start and end timestamps.
 */
public class GraphDataClass {

    private String type;
    /**
     * No range is checked; it is 0 until set.
     */
    private int currentGraphMode;
    private String graphType;
    /**
     * Both timestamps are kept as strings exactly as given. Nothing here parses or orders them, so
     * a start after the end is kept as is.
     */
    private String startDate;
    private String endDate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCurrentGraphMode() {
        return currentGraphMode;
    }

    public void setCurrentGraphMode(int currentGraphMode) {
        this.currentGraphMode = currentGraphMode;
    }

    public String getGraphType() {
        return graphType;
    }

    public void setGraphType(String graphType) {
        this.graphType = graphType;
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
