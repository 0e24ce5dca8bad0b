package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable copy of a sleep record. The parcel carries the scalar fields only: sleepDetails and
 * measurementMedicationRefs are not written, so an unparcelled copy has an empty detail list and a
 * null refs string.
 */
public class SleepMeasurements implements Comparable<SleepMeasurements>, Parcelable
{
    private int SleepDetailId;
    private int SleepMasterId;
    private int ByteValue;
    private int SleepMode;
    private int DeviceId;
    private int UserId;
    private int TotalSleep;
    private int DeepSleep;
    private int LightSleep;
    private int Awake;
    private int GoalSleep;
    private int Revision;
    private String Datetime;
    private String CreatedDate;
    private String GlobalTime;
    private String Date;
    private String UpdatedDate;
    private String DeletedDate;
    private String Source;
    private String Comment;
    private String UpdatedSource;
    private boolean IncludeInGraph;
    private boolean IsAddedManually;
    private boolean IsUpdatedManually;
    private boolean IsDeleted;
    private boolean IsPartiallyTransferData;
    /**
     * Starts as an empty list, not null, but setSleepDetails can replace it with null.
     */
    private ArrayList<SleepDetails> sleepDetails = new ArrayList<>();
    /**
     * Package-private and not covered by the JSON getters' naming; compareTo and parcelling both
     * rely on it.
     */
    long measurementTimeStamp;
    private String measurementMedicationRefs;

    public String getMeasurementMedicationRefs() {
        return measurementMedicationRefs;
    }

    public void setMeasurementMedicationRefs(String measurementMedicationRefs) {
        this.measurementMedicationRefs = measurementMedicationRefs;
    }

    public SleepMeasurements()
    {

    }

    public long getMeasurementTimeStamp() {
        return measurementTimeStamp;
    }

    public void setMeasurementTimeStamp(long measurementTimeStamp) {
        this.measurementTimeStamp = measurementTimeStamp;
    }

    public boolean isIsPartiallyTransferData()
    {
        return IsPartiallyTransferData;
    }

    public void setIsPartiallyTransferData(boolean isPartiallyTransferData)
    {
        IsPartiallyTransferData = isPartiallyTransferData;
    }

    /**
     * Reads must match writeToParcel one for one in type and order (12 ints, 9 strings, 5 flag
     * bytes, 1 long). Adding, removing or reordering a field on one side only shifts every later
     * value.
     */
    private SleepMeasurements(Parcel parcel)
    {
        SleepDetailId=parcel.readInt();
        SleepMasterId=parcel.readInt();
        ByteValue=parcel.readInt();
        SleepMode=parcel.readInt();
        DeviceId=parcel.readInt();
        UserId=parcel.readInt();
        TotalSleep=parcel.readInt();
        DeepSleep=parcel.readInt();
        LightSleep=parcel.readInt();
        Awake=parcel.readInt();
        GoalSleep=parcel.readInt();
        Revision=parcel.readInt();
        Datetime=parcel.readString();
        CreatedDate=parcel.readString();
        GlobalTime=parcel.readString();
        Date=parcel.readString();
        UpdatedDate=parcel.readString();
        DeletedDate=parcel.readString();
        Source=parcel.readString();
        Comment=parcel.readString();
        UpdatedSource=parcel.readString();
        // Booleans travel as bytes, where any nonzero byte reads as true, matching the 1/0 written
        // in writeToParcel.
        IncludeInGraph=parcel.readByte() != 0;
        IsAddedManually=parcel.readByte() != 0;
        IsUpdatedManually=parcel.readByte() != 0;
        IsDeleted=parcel.readByte() != 0;
        IsPartiallyTransferData=parcel.readByte() != 0;
        measurementTimeStamp=parcel.readLong();
    }

    public int getSleepDetailId() {
        return SleepDetailId;
    }

    /**
     * @param SleepDetailId the SleepDetailId to set
     */
    public void setSleepDetailId(int SleepDetailId) {
        this.SleepDetailId = SleepDetailId;
    }


    /**
     * @return the SleepMasterId
     */
    public int getSleepMasterId() {
        return SleepMasterId;
    }

    /**
     * @param SleepMasterId the SleepMasterId to set
     */
    public void setSleepMasterId(int SleepMasterId) {
        this.SleepMasterId = SleepMasterId;
    }

    /**
     * @return the ByteValue
     */
    public int getByteValue() {
        return ByteValue;
    }

    /**
     * @param ByteValue the ByteValue to set
     */
    public void setByteValue(int ByteValue) {
        this.ByteValue = ByteValue;
    }

    /**
     * @return the SleepMode
     */
    public int getSleepMode() {
        return SleepMode;
    }

    /**
     * @param SleepMode the SleepMode to set
     */
    public void setSleepMode(int SleepMode) {
        this.SleepMode = SleepMode;
    }

    /**
     * @return the DeviceId
     */
    public int getDeviceId() {
        return DeviceId;
    }

    /**
     * @param DeviceId the DeviceId to set
     */
    public void setDeviceId(int DeviceId) {
        this.DeviceId = DeviceId;
    }

    /**
     * @return the UserId
     */
    public int getUserId() {
        return UserId;
    }

    /**
     * @param UserId the UserId to set
     */
    public void setUserId(int UserId) {
        this.UserId = UserId;
    }

    /**
     * @return the TotalSleep
     */
    public int getTotalSleep() {
        return TotalSleep;
    }

    /**
     * @param TotalSleep the TotalSleep to set
     */
    public void setTotalSleep(int TotalSleep) {
        this.TotalSleep = TotalSleep;
    }

    /**
     * @return the DeepSleep
     */
    public int getDeepSleep() {
        return DeepSleep;
    }

    /**
     * @param DeepSleep the DeepSleep to set
     */
    public void setDeepSleep(int DeepSleep) {
        this.DeepSleep = DeepSleep;
    }

    /**
     * @return the LightSleep
     */
    public int getLightSleep() {
        return LightSleep;
    }

    /**
     * @param LightSleep the LightSleep to set
     */
    public void setLightSleep(int LightSleep) {
        this.LightSleep = LightSleep;
    }

    /**
     * @return the Awake
     */
    public int getAwake() {
        return Awake;
    }

    /**
     * @param Awake the Awake to set
     */
    public void setAwake(int Awake) {
        this.Awake = Awake;
    }


    /**
     * @return the GoalSleep
     */
    public int getGoalSleep() {
        return GoalSleep;
    }

    /**
     * @param GoalSleep the GoalSleep to set
     */
    public void setGoalSleep(int GoalSleep) {
        this.GoalSleep = GoalSleep;
    }

    /**
     * @return the Revision
     */
    public int getRevision() {
        return Revision;
    }

    /**
     * @param Revision the Revision to set
     */
    public void setRevision(int Revision) {
        this.Revision = Revision;
    }

    /**
     * @return the Datetime
     */
    public String getDatetime() {
        return Datetime;
    }

    /**
     * @param Datetime the Datetime to set
     */
    public void setDatetime(String Datetime) {
        this.Datetime = Datetime;
    }

    /**
     * @return the CreatedDate
     */
    public String getCreatedDate() {
        return CreatedDate;
    }

    /**
     * @param CreatedDate the CreatedDate to set
     */
    public void setCreatedDate(String CreatedDate) {
        this.CreatedDate = CreatedDate;
    }

    /**
     * @return the GlobalTime
     */
    public String getGlobalTime() {
        return GlobalTime;
    }

    /**
     * @param GlobalTime the GlobalTime to set
     */
    public void setGlobalTime(String GlobalTime) {
        this.GlobalTime = GlobalTime;
    }

    /**
     * @return the Date
     */
    public String getDate() {
        return Date;
    }

    /**
     * @param Date the Date to set
     */
    public void setDate(String Date) {
        this.Date = Date;
    }

    /**
     * @return the UpdatedDate
     */
    public String getUpdatedDate() {
        return UpdatedDate;
    }

    /**
     * @param UpdatedDate the UpdatedDate to set
     */
    public void setUpdatedDate(String UpdatedDate) {
        this.UpdatedDate = UpdatedDate;
    }

    /**
     * @return the DeletedDate
     */
    public String getDeletedDate() {
        return DeletedDate;
    }

    /**
     * @param DeletedDate the DeletedDate to set
     */
    public void setDeletedDate(String DeletedDate) {
        this.DeletedDate = DeletedDate;
    }

    /**
     * @return the Source
     */
    public String getSource() {
        return Source;
    }

    /**
     * @param Source the Source to set
     */
    public void setSource(String Source) {
        this.Source = Source;
    }

    /**
     * @return the Comment
     */
    public String getComment() {
        return Comment;
    }

    /**
     * @param Comment the Comment to set
     */
    public void setComment(String Comment) {
        this.Comment = Comment;
    }

    /**
     * @return the UpdatedSource
     */
    public String getUpdatedSource() {
        return UpdatedSource;
    }

    /**
     * @param UpdatedSource the UpdatedSource to set
     */
    public void setUpdatedSource(String UpdatedSource) {
        this.UpdatedSource = UpdatedSource;
    }

    /**
     * @return the IncludeInGraph
     */
    public boolean isIncludeInGraph() {
        return IncludeInGraph;
    }

    /**
     * @param IncludeInGraph the IncludeInGraph to set
     */
    public void setIncludeInGraph(boolean IncludeInGraph) {
        this.IncludeInGraph = IncludeInGraph;
    }

    /**
     * @return the IsAddedManually
     */
    public boolean isIsAddedManually() {
        return IsAddedManually;
    }

    /**
     * @param IsAddedManually the IsAddedManually to set
     */
    public void setIsAddedManually(boolean IsAddedManually) {
        this.IsAddedManually = IsAddedManually;
    }

    /**
     * @return the IsUpdatedManually
     */
    public boolean isIsUpdatedManually() {
        return IsUpdatedManually;
    }

    /**
     * @param IsUpdatedManually the IsUpdatedManually to set
     */
    public void setIsUpdatedManually(boolean IsUpdatedManually) {
        this.IsUpdatedManually = IsUpdatedManually;
    }

    /**
     * @return the IsDeleted
     */
    public boolean isIsDeleted() {
        return IsDeleted;
    }

    /**
     * @param IsDeleted the IsDeleted to set
     */
    public void setIsDeleted(boolean IsDeleted) {
        this.IsDeleted = IsDeleted;
    }




    /**
     * @return the SleepDetails
     */
    public ArrayList<SleepDetails> getSleepDetails() {
        return sleepDetails;
    }

    /**
     * @param sleepDetails the SleepDetails to set
     */
    public void setSleepDetails(ArrayList<SleepDetails> sleepDetails) {
        this.sleepDetails = sleepDetails;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Field order here is the wire format read back by the private Parcel constructor; change both
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(SleepDetailId);
        dest.writeInt(SleepMasterId);
        dest.writeInt(ByteValue);
        dest.writeInt(SleepMode);
        dest.writeInt(DeviceId);
        dest.writeInt(UserId);
        dest.writeInt(TotalSleep);
        dest.writeInt(DeepSleep);
        dest.writeInt(LightSleep);
        dest.writeInt(Awake);
        dest.writeInt(GoalSleep);
        dest.writeInt(Revision);
        dest.writeString(Datetime);
        dest.writeString(CreatedDate);
        dest.writeString(GlobalTime);
        dest.writeString(Date);
        dest.writeString(UpdatedDate);
        dest.writeString(DeletedDate);
        dest.writeString(Source);
        dest.writeString(Comment);
        dest.writeString(UpdatedSource);
        dest.writeByte((byte) (IncludeInGraph?1:0));
        dest.writeByte((byte) (IsAddedManually?1:0));
        dest.writeByte((byte) (IsUpdatedManually?1:0));
        dest.writeByte((byte) (IsDeleted?1:0));
        dest.writeByte((byte) (IsPartiallyTransferData?1:0));
        dest.writeLong(measurementTimeStamp);
    }

    /**
     * Required by Parcelable: the framework finds this static field by name to rebuild instances.
     */
    public static final Creator<SleepMeasurements> CREATOR=new Creator<SleepMeasurements>()
    {
        @Override
        public SleepMeasurements createFromParcel(Parcel source)
        {
            return new SleepMeasurements(source);
        }

        @Override
        public SleepMeasurements[] newArray(int size)
        {
            return new SleepMeasurements[size];
        }
    };

    /**
     * Orders by timestamp descending, so sorting puts the latest measurement first. Dividing by
     * 1000 before subtracting treats stamps within the same second as equal; for example 5999 and
     * 5001 both give 5 and compare as 0. The difference is cast to int, so gaps beyond about 68
     * years of seconds would wrap and give the wrong sign.
     */
    @Override
    public int compareTo(SleepMeasurements another)
    {
        // compares seconds, not milliseconds; newest first
        return (int) (another.getMeasurementTimeStamp() / 1000 - getMeasurementTimeStamp() / 1000);
    }
}
