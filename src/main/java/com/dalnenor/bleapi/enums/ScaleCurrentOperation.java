package com.dalnenor.bleapi.enums;

/**
 * These to enum are used to know the current operation of the scale
 * in order to know which feature is running and so on
 */
public enum ScaleCurrentOperation {
    /**
     * The codes start at 1, not at the ordinal, so store or compare getScaleCurrentOperation
     * rather than ordinal().
     */
    OperationFromSettings(1), // operation started from the settings
    OperationFromDashboard(2); // operation started from the dashboard

    private int cuurentOperation; // Holds the corresponding value of the enums

    // Constructor to assign values
    ScaleCurrentOperation(int operation) {
        this.cuurentOperation = operation;
    }
    // this method returns the current operation id
    public int getScaleCurrentOperation(){
        return this.cuurentOperation;
    }
}
