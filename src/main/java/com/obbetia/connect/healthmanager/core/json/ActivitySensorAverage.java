/*
 * Holds one averaged activity record: walking and running step counts, normal and intensive
 * durations and distances, calorie consumption, the period it covers and a manual-record flag.
 * Every member is a plain getter or setter, so the class derives nothing, and whatever fills it
 * must supply values that agree across related fields.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * POJO class used for storing ActivitySensorAverage
 * related information
 */
public class ActivitySensorAverage 
{
	private int Id;
	private int UserId;
	/**
	 * Stored as given, with no link to Date or to the week dates.
	 */
	private int DiffFromStartDate;
	/**
	 * Month and Year are unchecked ints, so any value, including 0 or a negative number, is kept.
	 */
	private int Month;
	private int Year;
	private int StepsWalked;
	private int StepsRun;
	private double NormalDuration;
	/**
	 * Kilometre and mile distances are separate fields with no conversion between them. Setting
	 * one leaves the other as it was, so callers must set both.
	 */
	private double NormalDistanceKm;
	private double NormalDistanceMiles;
	private double IntensiveDuration;
	private double IntensiveDistanceKm;
	private double IntensiveDistanceMiles;
	private double CalConsumption;
	private boolean IsManualRecord;
	/**
	 * Date and the week start and end dates are plain strings. No format is parsed or checked, and
	 * no rule ties them to each other.
	 */
	private String Date;
	private String WeekStartDate;
	private String WeekEndDate;
	
	/**
	 * Not filled from NormalDuration or IntensiveDuration; it holds only what setTotalMinutes is
	 * given.
	 */
	private int totalMinutes;
	/**
	 * The explicit 0 matches the int default, so a new object reports a goal of 0 until one is
	 * set.
	 */
	private int stepsCalorieGoal=0;
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public int getDiffFromStartDate() {
		return DiffFromStartDate;
	}
	public void setDiffFromStartDate(int diffFromStartDate) {
		DiffFromStartDate = diffFromStartDate;
	}
	public int getMonth() {
		return Month;
	}
	public void setMonth(int month) {
		Month = month;
	}
	public int getYear() {
		return Year;
	}
	public void setYear(int year) {
		Year = year;
	}
	public String getDate() {
		return Date;
	}
	public void setDate(String date) {
		Date = date;
	}
	public String getWeekStartDate() {
		return WeekStartDate;
	}
	public void setWeekStartDate(String weekStartDate) {
		WeekStartDate = weekStartDate;
	}
	public String getWeekEndDate() {
		return WeekEndDate;
	}
	public void setWeekEndDate(String weekEndDate) {
		WeekEndDate = weekEndDate;
	}
	public int getStepsWalked() {
		return StepsWalked;
	}
	public void setStepsWalked(int stepsWalked) {
		StepsWalked = stepsWalked;
	}
	public double getNormalDuration() {
		return NormalDuration;
	}
	public void setNormalDuration(double normalDuration) {
		NormalDuration = normalDuration;
	}
	public double getNormalDistanceKm() {
		return NormalDistanceKm;
	}
	public void setNormalDistanceKm(double normalDistanceKm) {
		NormalDistanceKm = normalDistanceKm;
	}
	public double getNormalDistanceMiles() {
		return NormalDistanceMiles;
	}
	public void setNormalDistanceMiles(double normalDistanceMiles) {
		NormalDistanceMiles = normalDistanceMiles;
	}
	public boolean isIsManualRecord() {
		return IsManualRecord;
	}
	public void setIsManualRecord(boolean isManualRecord) {
		IsManualRecord = isManualRecord;
	}
	public int getStepsRun() {
		return StepsRun;
	}
	public void setStepsRun(int stepsRun) {
		StepsRun = stepsRun;
	}
	public double getIntensiveDuration() {
		return IntensiveDuration;
	}
	public void setIntensiveDuration(double intensiveDuration) {
		IntensiveDuration = intensiveDuration;
	}
	public double getIntensiveDistanceKm() {
		return IntensiveDistanceKm;
	}
	public void setIntensiveDistanceKm(double intensiveDistanceKm) {
		IntensiveDistanceKm = intensiveDistanceKm;
	}
	public double getIntensiveDistanceMiles() {
		return IntensiveDistanceMiles;
	}
	public void setIntensiveDistanceMiles(double intensiveDistanceMiles) {
		IntensiveDistanceMiles = intensiveDistanceMiles;
	}
	public double getCalConsumption() {
		return CalConsumption;
	}
	public void setCalConsumption(double calConsumption) {
		CalConsumption = calConsumption;
	}
	public int getTotalMinutes() {
		return totalMinutes;
	}
	public void setTotalMinutes(int totalMinutes) {
		this.totalMinutes = totalMinutes;
	}
	public int getStepsCalorieGoal() {
		return stepsCalorieGoal;
	}
	public void setStepsCalorieGoal(int stepsCalorieGoal) {
		this.stepsCalorieGoal = stepsCalorieGoal;
	}
	
}
