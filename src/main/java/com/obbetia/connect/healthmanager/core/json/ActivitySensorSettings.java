/*
 * Holds one user's activity-sensor settings: stride lengths, weight, BMR, step, calorie and sleep
 * goals, an alarm time, units, and sync bookkeeping such as revision and deleted dates. Each
 * member is a plain getter or setter, so no value is validated or converted, and paired metric and
 * imperial fields must be kept in step by the code that fills them. Fields that are never set hold
 * Java defaults, except MACAddress, which starts as an empty string.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * POJO class used for storing ActivitySensorSettings
 * related information
 * */

public class ActivitySensorSettings 
{
	/**
	 * A float, unlike the int CalorieGoal; nothing here derives either one from the other or from
	 * BMR.
	 */
	private float CalorieBurnedPerStep;
	private int CalorieGoal;
	private String UpdatedBy;
	/**
	 * The settings record id, separate from UserId; neither is checked for zero or negative
	 * values.
	 */
	private int ASSettingsID;
    private int UserId;
	/**
	 * Centimetre strides are stored apart from the foot-and-inch fields further down, so changing
	 * one set leaves the other untouched.
	 */
	private int   StrideWalkCM;
	private int   StrideRunCM;
	private int   BMR;
	/**
	 * Goal and GoalUnit are two unchecked ints. GoalSteps, CalorieGoal and GoalSleep are separate
	 * fields, and setting Goal updates none of them.
	 */
	private int   Goal;
	private int   GoalUnit;
	private String MeasurementDate;
	private String MeasurementTime;
	
	
	private String CreatedDate; 
	private String UpdatedDate;
	private int   Revision;
	private String GlobalTime;
	private String DeletedDate;
	/**
	 * Starts as an empty string, so getMacAddress returns "" rather than null on a new object
	 * until setMacAddress stores something else, null included.
	 */
	private String MACAddress = "";
	private String Source;
	private String UpdatedSource;
	/**
	 * Independent of DeletedDate; neither setter touches the other field.
	 */
	private boolean IsDeleted;
	private int GoalSteps;
	/**
	 * Separate from Revision; each keeps only the value its own setter was given.
	 */
	private int RevisionCount;  
	private int StrideWalkFt;   
	private int StrideWalkInch;  
	private int StrideRunFt;   
	private int StrideRunInch;  
	/**
	 * Pound and kilogram weights are two fields with no conversion between them, so callers must
	 * set both to keep them consistent.
	 */
	private float WeightPound;    
	private float WeightKg;  
	private boolean IsNewRecord;
	private int GoalSleep;
	private boolean AlarmStatus;
	/**
	 * Hour and minute are unchecked ints, so values outside a clock range are kept as given.
	 */
	private int AlarmHour;
	private int AlarmMinute;
	/**
	 * The boolean getters here use the get prefix, while inRange and isTrusted below use is.
	 */
	private boolean Over100PctGoal;
	/**
	 * ActiveMode and DistanceUnit are unchecked ints; nothing here maps them to named modes or
	 * units.
	 */
	private int ActiveMode;
	private int DistanceUnit;
	/**
	 * Both flags start false. isTrusted is read by isTrusted() and written by setTrusted().
	 */
	private boolean inRange = false;
	private boolean isTrusted = false;
	public float getCalorieBurnedPerStep() {
		return CalorieBurnedPerStep;
	}
	public void setCalorieBurnedPerStep(float calorieBurnedPerStep) {
		CalorieBurnedPerStep = calorieBurnedPerStep;
	}
	public int getCalorieGoal() {
		return CalorieGoal;
	}
	public void setCalorieGoal(int calorieGoal) {
		CalorieGoal = calorieGoal;
	}
	public String getUpdatedBy() {
		return UpdatedBy;
	}
	public void setUpdatedBy(String updatedBy) {
		UpdatedBy = updatedBy;
	}
	public int getASSettingsID() {
		return ASSettingsID;
	}
	public void setASSettingsID(int aSSettingsID) {
		ASSettingsID = aSSettingsID;
	}
	public int getUserId() {
		return UserId;
	}
	/**
	 * The accessors use the name MacAddress but read and write the MACAddress field.
	 */
	public String getMacAddress() 
	{
		return MACAddress;
	}
	public void setMacAddress(String macAddress) 
	{
		this.MACAddress = macAddress;
	}
	/**
	 * Placed apart from getGoalUnit, but it writes the same GoalUnit field that getGoalUnit
	 * returns.
	 */
	public void setGoalUnit(int goalUnit) 
	{
		GoalUnit = goalUnit;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public int getStrideWalkCM() {
		return StrideWalkCM;
	}
	public void setStrideWalkCM(int strideWalkCM) {
		StrideWalkCM = strideWalkCM;
	}
	public int getStrideRunCM() {
		return StrideRunCM;
	}
	public void setStrideRunCM(int strideRunCM) {
		StrideRunCM = strideRunCM;
	}
	public int getBMR() {
		return BMR;
	}
	public void setBMR(int bMR) {
		BMR = bMR;
	}
	public int getGoal() {
		return Goal;
	}
	public void setGoal(int goal) {
		Goal = goal;
	}
	public int getGoalUnit() {
		return GoalUnit;
	}
	public String getMeasurementDate() {
		return MeasurementDate;
	}
	public void setMeasurementDate(String measurementDate) {
		MeasurementDate = measurementDate;
	}
	public String getMeasurementTime() {
		return MeasurementTime;
	}
	public void setMeasurementTime(String measurementTime) {
		MeasurementTime = measurementTime;
	}
	public String getCreatedDate() {
		return CreatedDate;
	}
	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}
	public String getUpdatedDate() {
		return UpdatedDate;
	}
	public void setUpdatedDate(String updatedDate) {
		UpdatedDate = updatedDate;
	}
	public int getRevision() {
		return Revision;
	}
	public void setRevision(int revision) {
		Revision = revision;
	}
	public String getGlobalTime() {
		return GlobalTime;
	}
	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String deletedDate) {
		DeletedDate = deletedDate;
	}
	public String getSource() {
		return Source;
	}
	public void setSource(String source) {
		Source = source;
	}
	public String getUpdatedSource() {
		return UpdatedSource;
	}
	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}
	public boolean getIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
	
	
	
	
	public int getGoalSteps() {
		return GoalSteps;
	}
	public void setGoalSteps(int goalSteps) {
		GoalSteps = goalSteps;
	}
	public int getRevisionCount() {
		return RevisionCount;
	}
	public void setRevisionCount(int revisionCount) {
		RevisionCount = revisionCount;
	}
	public int getStrideWalkFt() {
		return StrideWalkFt;
	}
	public void setStrideWalkFt(int strideWalkFt) {
		StrideWalkFt = strideWalkFt;
	}
	public int getStrideWalkInch() {
		return StrideWalkInch;
	}
	public void setStrideWalkInch(int strideWalkInch) {
		StrideWalkInch = strideWalkInch;
	}
	public int getStrideRunFt() {
		return StrideRunFt;
	}
	public void setStrideRunFt(int strideRunFt) {
		StrideRunFt = strideRunFt;
	}
	public int getStrideRunInch() {
		return StrideRunInch;
	}
	public void setStrideRunInch(int strideRunInch) {
		StrideRunInch = strideRunInch;
	}
	public float getWeightPound() {
		return WeightPound;
	}
	public void setWeightPound(float weightPound) {
		WeightPound = weightPound;
	}
	public float getWeightKg() {
		return WeightKg;
	}
	public void setWeightKg(float weightKg) {
		WeightKg = weightKg;
	}
	public boolean getIsNewRecord() {
		return IsNewRecord;
	}
	public void setIsNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}
	public int getGoalSleep() {
		return GoalSleep;
	}
	public void setGoalSleep(int goalSleep) {
		GoalSleep = goalSleep;
	}
	public boolean getAlarmStatus() {
		return AlarmStatus;
	}
	public void setAlarmStatus(boolean alarmStatus) {
		AlarmStatus = alarmStatus;
	}
	public int getAlarmHour() {
		return AlarmHour;
	}
	public void setAlarmHour(int alarmHour) {
		AlarmHour = alarmHour;
	}
	public int getAlarmMinute() {
		return AlarmMinute;
	}
	public void setAlarmMinute(int alarmMinute) {
		AlarmMinute = alarmMinute;
	}
	public boolean getOver100PctGoal() {
		return Over100PctGoal;
	}
	public void setOver100PctGoal(boolean over100PctGoal) {
		Over100PctGoal = over100PctGoal;
	}
	public int getActiveMode() {
		return ActiveMode;
	}
	public void setActiveMode(int activeMode) {
		ActiveMode = activeMode;
	}
	public int getDistanceUnit() {
		return DistanceUnit;
	}
	public void setDistanceUnit(int distanceUnit) {
		DistanceUnit = distanceUnit;
	}
	public boolean isInRange() {
		return inRange;
	}
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
	}
	public boolean isTrusted() {
		return isTrusted;
	}
	public void setTrusted(boolean isTrusted) {
		this.isTrusted = isTrusted;
	}
	
	

}
