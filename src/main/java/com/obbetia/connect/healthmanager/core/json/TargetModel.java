/*
 * Pairs a goal title with an int icon value; the constructor sets both, and the setters can change
 * either one later.
 */
package com.obbetia.connect.healthmanager.core.json;

public class TargetModel {
    String goalTitle;
    /**
     * Kept as a plain int that this class never checks or interprets.
     */
    int icon;

    public TargetModel(String goalTitle, int icon){
        this.goalTitle = goalTitle;
        this.icon = icon;
    }

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
