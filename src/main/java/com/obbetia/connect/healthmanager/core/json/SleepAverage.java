/*
 * Holds one averaged sleep record for a user and period, with totals for overall sleep, deep
 * sleep, light sleep and awake time plus a list of detail entries. Accessors read and write the
 * fields directly. Two pairs of manual-record accessors share a single field, and the detail list
 * starts empty rather than null.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class SleepAverage
{
	private int Id;
	private int UserId;
	private int Year;
	private int Month;
	private String Date;
	private String Datetime;
	private int DiffFromStartDate;
	private String WeekStartDate;
	private String WeekEndDate;
	/**
	 * The four durations are set independently, and nothing checks that DeepSleep, LightSleep and
	 * Awake add up to TotalSleep.
	 */
	private double TotalSleep;
	private double DeepSleep;
	private double LightSleep;
	private double Awake;
	private boolean IsManualRecord;
	/**
	 * Starts as an empty list, so getSleepDetails returns a non-null list until setSleepDetails
	 * replaces it, possibly with null.
	 */
	private ArrayList<SleepDetails> sleepDetails = new ArrayList<>();
	/**
	 * This String field is distinct from the sleepDetails list; the two names differ only in the
	 * case of the first letter, and no accessor here reads this one.
	 */
	private String SleepDetails;
	private int ByteValue;
	private int SleepMode;
	/**
	 * The explicit 0 is the same value an int field gets by default.
	 */
	private int GoalSleepValue = 0;

	public int getSleepMode()
	{
		return SleepMode;
	}

	public void setSleepMode(int sleepMode)
	{
		SleepMode = sleepMode;
	}

	public String getDatetime()
	{
		return Datetime;
	}

	public void setDatetime(String datetime)
	{
		Datetime = datetime;
	}

	public int getId()
	{
		return Id;
	}

	public void setId(int id)
	{
		Id = id;
	}

	public int getUserId()
	{
		return UserId;
	}

	public void setUserId(int userId)
	{
		UserId = userId;
	}

	public int getDiffFromStartDate()
	{
		return DiffFromStartDate;
	}

	public void setDiffFromStartDate(int diffFromStartDate)
	{
		DiffFromStartDate = diffFromStartDate;
	}

	public int getMonth()
	{
		return Month;
	}

	public void setMonth(int month)
	{
		Month = month;
	}

	public int getYear()
	{
		return Year;
	}

	public void setYear(int year)
	{
		Year = year;
	}

	public String getDate()
	{
		return Date;
	}

	public void setDate(String date)
	{
		Date = date;
	}

	public String getWeekStartDate()
	{
		return WeekStartDate;
	}

	public void setWeekStartDate(String weekStartDate)
	{
		WeekStartDate = weekStartDate;
	}

	public String getWeekEndDate()
	{
		return WeekEndDate;
	}

	public void setWeekEndDate(String weekEndDate)
	{
		WeekEndDate = weekEndDate;
	}

	public double getTotalSleep()
	{
		return TotalSleep;
	}

	public void setTotalSleep(double totalSleep)
	{
		TotalSleep = totalSleep;
	}

	public double getDeepSleep()
	{
		return DeepSleep;
	}

	public void setDeepSleep(double deepSleep)
	{
		DeepSleep = deepSleep;
	}

	public double getLightSleep()
	{
		return LightSleep;
	}

	public void setLightSleep(double lightSleep)
	{
		LightSleep = lightSleep;
	}

	public double getAwake()
	{
		return Awake;
	}

	public void setAwake(double awake)
	{
		Awake = awake;
	}

	/**
	 * isIsManualRecord and isManualRecord both return IsManualRecord, and setIsManualRecord and
	 * setManualRecord both write it, so each pair sees the other's changes.
	 */
	public boolean isIsManualRecord()
	{
		return IsManualRecord;
	}

	public void setIsManualRecord(boolean isManualRecord)
	{
		IsManualRecord = isManualRecord;
	}

	/**
	 * Returns the stored list itself, so adding to or clearing the result changes this object.
	 */
	public ArrayList<SleepDetails> getSleepDetails()
	{
		return sleepDetails;
	}

	public void setSleepDetails(ArrayList<SleepDetails> sleepDetails)
	{
		// Stores the given list reference without copying it, so later changes the caller makes to
		// that list show through here.
		this.sleepDetails = sleepDetails;
	}

	public int getByteValue()
	{
		return ByteValue;
	}

	public void setByteValue(int byteValue)
	{
		ByteValue = byteValue;
	}

	public boolean isManualRecord()
	{
		return IsManualRecord;
	}

	public void setManualRecord(boolean manualRecord)
	{
		IsManualRecord = manualRecord;
	}

	public int getGoalSleepValue()
	{
		return GoalSleepValue;
	}

	public void setGoalSleepValue(int goalSleepValue)
	{
		GoalSleepValue = goalSleepValue;
	}
}
