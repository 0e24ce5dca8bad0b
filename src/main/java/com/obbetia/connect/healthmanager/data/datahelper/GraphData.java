/*
 * Carries the values of one chart point between the data helpers and whatever draws the chart. It
 * is a plain mutable holder with a getter and setter per field and no logic, so a field that is
 * never set keeps its Java default: null for the strings and 0 for the numbers.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

/**
 * One point of a chart as the data helpers read it from the measurement and averages tables.
 */
public class GraphData {

    /**
     * Dates are held as the strings they were read as, and nothing here parses or checks their
     * pattern. The fields keep their capitalised names, so the setters assign without a this
     * prefix.
     */
    private String Date;
    private int Year;
    private int Month;
    private int Hour;
    /**
     * Value and the Systolic, Diastolic and Pulse fields are independent, so setting one never
     * changes another.
     */
    private double Value;
    private double Systolic;
    private double Diastolic;
    private double Pulse;
    private int DayDuration;
    private String Type;
    private String WeekStartDate;
    private String WeekEndDate;
    /**
     * The goal is stored in both units as two separate fields. Setting one never converts or
     * updates the other, so a caller that sets only WeightGoalKg leaves WeightGoalLb at 0.
     */
    private double WeightGoalKg;
    private double WeightGoalLb;
    private int SleepMasterId;
    private String StartDate;
    private String EndDate;

    public String getDate() { return Date; }
    public void setDate(String date) { Date = date; }
    public int getYear() { return Year; }
    public void setYear(int year) { Year = year; }
    public int getMonth() { return Month; }
    public void setMonth(int month) { Month = month; }
    public int getHour() { return Hour; }
    public void setHour(int hour) { Hour = hour; }
    public double getValue() { return Value; }
    public void setValue(double value) { Value = value; }
    public double getSystolic() { return Systolic; }
    public void setSystolic(double systolic) { Systolic = systolic; }
    public double getDiastolic() { return Diastolic; }
    public void setDiastolic(double diastolic) { Diastolic = diastolic; }
    public double getPulse() { return Pulse; }
    public void setPulse(double pulse) { Pulse = pulse; }
    public int getDayDuration() { return DayDuration; }
    public void setDayDuration(int dayDuration) { DayDuration = dayDuration; }
    public String getType() { return Type; }
    public void setType(String type) { Type = type; }
    public String getWeekStartDate() { return WeekStartDate; }
    public void setWeekStartDate(String weekStartDate) { WeekStartDate = weekStartDate; }
    public String getWeekEndDate() { return WeekEndDate; }
    public void setWeekEndDate(String weekEndDate) { WeekEndDate = weekEndDate; }
    public double getWeightGoalKg() { return WeightGoalKg; }
    public void setWeightGoalKg(double weightGoalKg) { WeightGoalKg = weightGoalKg; }
    public double getWeightGoalLb() { return WeightGoalLb; }
    public void setWeightGoalLb(double weightGoalLb) { WeightGoalLb = weightGoalLb; }
    public int getSleepMasterId() { return SleepMasterId; }
    public void setSleepMasterId(int sleepMasterId) { SleepMasterId = sleepMasterId; }
    public String getStartDate() { return StartDate; }
    public void setStartDate(String startDate) { StartDate = startDate; }
    public String getEndDate() { return EndDate; }
    public void setEndDate(String endDate) { EndDate = endDate; }
}
