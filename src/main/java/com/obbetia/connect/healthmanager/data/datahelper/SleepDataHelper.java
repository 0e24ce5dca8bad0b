package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads rows of the SleepMaster table into SleepMeasurements objects and holds graph settings
 * (reference date and value range) for its callers. Every query opens the database through
 * DatabaseManager and closes it again in a finally block.
 */
public class SleepDataHelper {

    private static final String TAG = "SleepDataHelper";
    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);
    /**
     * View-type codes for graphs. GRAPHNONE (-1) marks the case where no graph view applies.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    /**
     * Labels paired with the graph codes above. MONTH is upper case, unlike the others.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    /**
     * Map keys for chart point data: point colour, y value and x value.
     */
    public static final String POINTCOLOR = "pointColor";
    public static final String YVALUES = "yValue";
    public static final String XVALUES = "xValue";
    /**
     * Fixed label text for the end of a 24-hour detail axis.
     */
    public static final String HOUR_24_DETAIL_LABEL_FORMAT = "24:00";
    /**
     * Starts as an empty string until a caller sets a reference date.
     */
    private String referenceDate = "";
    /**
     * maxValue starts at 0.0 and minValue at 0, so a range that is never set spans zero width.
     */
    private double maxValue;
    private double minValue = 0;
    private Context context;

    /**
     * The context is stored as given. Queries use DatabaseManager's shared instance rather than
     * this context.
     */
    public SleepDataHelper(Context context) {
        this.context = context;
    }
    public String getReferenceDate() {
        return referenceDate;
    }
    public void setReferenceDate(String referenceDate) {
        this.referenceDate = referenceDate;
    }
    public double getMaxValue() {
        return maxValue;
    }
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }
    public double getMinValue() {
        return minValue;
    }
    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }
    /**
     * Returns all non-deleted sleep rows for the user, newest creation day first. The returned
     * list is never null on success.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserId(int userId, Date weekStarDate, Date weekEndDate) {

        // The database is opened before the try block, so the finally block below can always close
        // it.
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurementList = null;
        try {
            // The mapping below reads columns by their position in this array (index 0 to 20).
            // Inserting or reordering names here shifts every index that follows and mismatches
            // the setters.
            String[] SLEEP_MASTER_COLUMNS = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "IsUpdatedManually",
                    "DeviceId",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "GlobalTime",
                    "Source",
                    "UpdatedSource",
            };

            // ifnull makes a NULL IsDeleted count as not deleted, so rows that never had the flag
            // written are still listed. Only rows whose IsDeleted is exactly 0 or NULL pass.
            String whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0";
            // The filter value is Constants.USER_ID, not the userId parameter, so the rows
            // returned depend on that constant.
            String[] whereArgs = {String.valueOf(Constants.USER_ID)};

            // Rows are sorted by the day part of CreatedDate, not by the measurement Date, so a
            // late-entered measurement sorts by its entry day. Rows created on the same day have
            // no defined order among themselves.
            Cursor sleepMesaurementMasterCursor = mDatabase.query(
                    "SleepMaster",
                    SLEEP_MASTER_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    "date(CreatedDate) DESC"
            );

            sleepMeasurementList = new ArrayList<>();
            // When nothing matches, an empty list is returned, not null. This differs from
            // selectSleepMeasurementMasterIdsByUserId, which returns null in that case.
            if (sleepMesaurementMasterCursor != null && sleepMesaurementMasterCursor.getCount() > 0) {
                while (sleepMesaurementMasterCursor.moveToNext()) {
                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    // Each value is looked up by column name through getColumnIndex, so the
                    // projection must contain every name read here.
                    sleepMeasurements.setSleepMasterId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[0])));
                    sleepMeasurements.setUserId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[1])));
                    sleepMeasurements.setDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[2])));
                    sleepMeasurements.setTotalSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[3])));
                    sleepMeasurements.setDeepSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[4])));
                    sleepMeasurements.setLightSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[5])));
                    sleepMeasurements.setAwake(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[6])));
                    sleepMeasurements.setGoalSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[7])));
                    sleepMeasurements.setComment(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[8])));
                    // Only a stored value of exactly 1 maps to true; any other number, such as 0
                    // or 2, maps to false.
                    sleepMeasurements.setIncludeInGraph(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[9])) == 1);
                    sleepMeasurements.setIsAddedManually(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[11])) == 1);
                    sleepMeasurements.setDeviceId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[12])));
                    // The setter is only called when the column is non-null, so a NULL date keeps
                    // whatever default SleepMeasurements has instead of being set to null.
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])) != null)
                        sleepMeasurements.setCreatedDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])) != null)
                        sleepMeasurements.setUpdatedDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])));
                    sleepMeasurements.setRevision(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[15])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])) != null)
                        sleepMeasurements.setDeletedDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])));
                    sleepMeasurements.setIsDeleted(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[17])) == 1);
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])) != null)
                        sleepMeasurements.setGlobalTime(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])));
                    // Source is set even when NULL, unlike UpdatedSource below, which is only set
                    // when a value is present.
                    sleepMeasurements.setSource(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[19])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])) != null)
                        sleepMeasurements.setUpdatedSource(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])));

                    // Rows are added in cursor order, so the list keeps the sort order of the
                    // query.
                    sleepMeasurementList.add(sleepMeasurements);
                }
            }
            // Close the cursor
            sleepMesaurementMasterCursor.close();

        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
            // On an exception the caller gets null if the failure came before the list was
            // created, or a partly filled list if it came during the row loop. Callers must handle
            // both.
            return sleepMeasurementList;
        } finally {
            // The finally block runs on both the normal and the exception path, so every
            // openDatabase call above is matched by a closeDatabase. The isOpen check skips the
            // close when the connection is already shut.
            if (mDatabase != null && mDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase(); // Closing database connection
            }
        }
        return sleepMeasurementList;
    }

    /**
     * Returns all non-deleted sleep rows for the user, newest measurement day first. Same-day rows
     * are ordered by descending SleepMasterId.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserId(int userId) {

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurementList = null;
        try {
            String[] SLEEP_MASTER_COLUMNS = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "IsUpdatedManually",
                    "DeviceId",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "GlobalTime",
                    "Source",
                    "UpdatedSource",
            };

            String whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0";
            String[] whereArgs = {String.valueOf(Constants.USER_ID)};

            // The second sort key breaks ties between rows on the same calendar day, putting the
            // higher SleepMasterId first. Without it, same-day rows would come back in no fixed
            // order.
            Cursor sleepMesaurementMasterCursor = mDatabase.query(
                    "SleepMaster",
                    SLEEP_MASTER_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    "date(Date) DESC, SleepMasterId DESC"
            );

            sleepMeasurementList = new ArrayList<>();
            if (sleepMesaurementMasterCursor != null && sleepMesaurementMasterCursor.getCount() > 0) {
                while (sleepMesaurementMasterCursor.moveToNext()) {
                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[0])));
                    sleepMeasurements.setUserId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[1])));
                    sleepMeasurements.setDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[2])));
                    sleepMeasurements.setTotalSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[3])));
                    sleepMeasurements.setDeepSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[4])));
                    sleepMeasurements.setLightSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[5])));
                    sleepMeasurements.setAwake(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[6])));
                    sleepMeasurements.setGoalSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[7])));
                    sleepMeasurements.setComment(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[8])));
                    sleepMeasurements.setIncludeInGraph(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[9])) == 1);
                    sleepMeasurements.setIsAddedManually(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[11])) == 1);
                    sleepMeasurements.setDeviceId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[12])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])) != null)
                        sleepMeasurements.setCreatedDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])) != null)
                        sleepMeasurements.setUpdatedDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])));
                    sleepMeasurements.setRevision(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[15])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])) != null)
                        sleepMeasurements.setDeletedDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])));
                    sleepMeasurements.setIsDeleted(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[17])) == 1);
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])) != null)
                        sleepMeasurements.setGlobalTime(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])));
                    sleepMeasurements.setSource(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[19])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])) != null)
                        sleepMeasurements.setUpdatedSource(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])));

                    sleepMeasurementList.add(sleepMeasurements);
                }
            }
            // Close the cursor
            sleepMesaurementMasterCursor.close();

        } catch (Exception e) {
            // The error goes both to logcat and to the slf4j logger. Only the exception's text is
            // logged, not its stack trace.
            Log.e(TAG, "selectSleepMeasurementsByUserId() - " + e);
            log.error("selectSleepMeasurementsByUserId() - " + e);
            return sleepMeasurementList;
        } finally {
            if (mDatabase != null && mDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase(); // Closing database connection
            }
        }
        return sleepMeasurementList;
    }

    /**
     * Method returns the ids of all sleep measurements of the user that are not deleted
     * @return ArrayList<Integer>, or null when there are none
     */
    public ArrayList<Integer> selectSleepMeasurementMasterIdsByUserId(int userId) {
        // The list stays null unless at least one id is found, so an empty result and a failed
        // query both return null.
        ArrayList<Integer> measurementMasterIdsList = null;
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] SLEEP_MASTER_COLUMNS = {
                    "SleepMasterId",
            };

            // Unlike the two list queries above, this one filters on the userId parameter.
            String whereClause = "UserId = ? and ifnull(IsDeleted,0) = 0";
            String[] whereArgs = {String.valueOf(userId)};

            // Ids come back in ascending order of the measurement day. Ids sharing a day have no
            // fixed order.
            Cursor sleepMeasurementMasterCursor = mDatabase.query(
                    "SleepMaster",
                    SLEEP_MASTER_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    "date(Date)"
            );

            // The list is created only when the cursor has rows, which keeps the null return for
            // the "none" case.
            if (sleepMeasurementMasterCursor != null && sleepMeasurementMasterCursor.getCount() > 0) {
                measurementMasterIdsList = new ArrayList<>();
                while (sleepMeasurementMasterCursor.moveToNext()) {

                    // Only the id column is fetched, so this query stays light compared with the
                    // full-row reads.
                    measurementMasterIdsList.add(sleepMeasurementMasterCursor.getInt(sleepMeasurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[0])));
                }
            }
            sleepMeasurementMasterCursor.close(); // Close the cursor
        } catch (Exception e) {
            log.error("selectSleepMeasurementMasterIdsByUserId() - " + e);
        } finally {
            if (mDatabase != null && mDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase(); // Closing database connection
            }
        }
        return measurementMasterIdsList;
    }

    /**
     * Method returns the latest sleep measurement of the user that is included in the graph
     * @return SleepMeasurements, or null when there is none
     */
    public SleepMeasurements selectLastSleepMeasurementByUserId(int userId) {
        SleepMeasurements lastSleepMeasurements = null;
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] SLEEP_MASTER_COLUMNS = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "IsUpdatedManually",
                    "DeviceId",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "GlobalTime",
                    "Source",
                    "UpdatedSource",
            };

            // Both flags use ifnull. A NULL IncludeInGraph counts as excluded, and a NULL
            // IsDeleted counts as not deleted.
            String whereClause = "UserId=? AND ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0";
            String[] whereArgs = {String.valueOf(userId)};

            // The limit of "1" returns at most one row. If several graph rows share the newest
            // day, which one comes back is not fixed, because the only sort key is the day.
            Cursor lastSleepMesaurementMasterCursor = mDatabase.query(
                    "SleepMaster",
                    SLEEP_MASTER_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    "date(Date) DESC",
                    "1"
            );

            if (lastSleepMesaurementMasterCursor != null && lastSleepMesaurementMasterCursor.getCount() > 0) {
                // With the limit of 1, this loop runs at most once.
                while (lastSleepMesaurementMasterCursor.moveToNext()) {
                    lastSleepMeasurements = new SleepMeasurements();
                    lastSleepMeasurements.setSleepMasterId(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[0])));
                    lastSleepMeasurements.setUserId(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[1])));
                    lastSleepMeasurements.setDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[2])));
                    lastSleepMeasurements.setTotalSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[3])));
                    lastSleepMeasurements.setDeepSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[4])));
                    lastSleepMeasurements.setLightSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[5])));
                    lastSleepMeasurements.setAwake(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[6])));
                    lastSleepMeasurements.setGoalSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[7])));
                    lastSleepMeasurements.setComment(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[8])));
                    lastSleepMeasurements.setIncludeInGraph(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[9])) == 1);
                    lastSleepMeasurements.setIsAddedManually(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[10])) == 1);
                    lastSleepMeasurements.setIsUpdatedManually(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[11])) == 1);
                    lastSleepMeasurements.setDeviceId(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[12])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])) != null)
                        lastSleepMeasurements.setCreatedDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])) != null)
                        lastSleepMeasurements.setUpdatedDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])));
                    lastSleepMeasurements.setRevision(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[15])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])) != null)
                        lastSleepMeasurements.setDeletedDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])));
                    lastSleepMeasurements.setIsDeleted(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[17])) == 1);
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])) != null)
                        lastSleepMeasurements.setGlobalTime(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])));
                    lastSleepMeasurements.setSource(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[19])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])) != null)
                        lastSleepMeasurements.setUpdatedSource(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])));

                }
            }
            // The cursor is closed only on the normal path. An exception thrown while reading rows
            // skips this line and goes straight to the catch block.
            lastSleepMesaurementMasterCursor.close(); // Close the cursor
        } catch (Exception e) {
            log.error("selectLastSleepMeasurementByUserId() - " + e);
        } finally {
            if (mDatabase != null && mDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase(); // Closing database connection
            }
        }
        return lastSleepMeasurements;
    }

    /**
     * Method returns the sleep measurement with the given id
     *
     * @return SleepMeasurements, or null when there is none
     */
    public SleepMeasurements selectSleepMeasurementByMeasurementId(int measurementId) {
        SleepMeasurements sleepMeasurements = null;
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] SLEEP_MASTER_COLUMNS = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "IsUpdatedManually",
                    "DeviceId",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "GlobalTime",
                    "Source",
                    "UpdatedSource",
            };

            // No IsDeleted or IncludeInGraph filter is applied here, so a soft-deleted row is
            // still returned when its id is asked for. The returned object's isDeleted flag tells
            // the two cases apart.
            String whereClause = "SleepMasterId=?";
            String[] whereArgs = {String.valueOf(measurementId)};

            // A null order-by is enough here, since the filter is on a single id.
            Cursor lastSleepMesaurementMasterCursor = mDatabase.query(
                    "SleepMaster",
                    SLEEP_MASTER_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null
            );

            if (lastSleepMesaurementMasterCursor != null && lastSleepMesaurementMasterCursor.getCount() > 0) {
                // The loop keeps only the last row it reads. If more than one row had this id, the
                // earlier ones would be overwritten.
                while (lastSleepMesaurementMasterCursor.moveToNext()) {
                    sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[0])));
                    sleepMeasurements.setUserId(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[1])));
                    sleepMeasurements.setDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[2])));
                    sleepMeasurements.setTotalSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[3])));
                    sleepMeasurements.setDeepSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[4])));
                    sleepMeasurements.setLightSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[5])));
                    sleepMeasurements.setAwake(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[6])));
                    sleepMeasurements.setGoalSleep(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[7])));
                    sleepMeasurements.setComment(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[8])));
                    sleepMeasurements.setIncludeInGraph(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[9])) == 1);
                    sleepMeasurements.setIsAddedManually(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[11])) == 1);
                    sleepMeasurements.setDeviceId(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[12])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])) != null)
                        sleepMeasurements.setCreatedDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[13])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])) != null)
                        sleepMeasurements.setUpdatedDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[14])));
                    sleepMeasurements.setRevision(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[15])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])) != null)
                        sleepMeasurements.setDeletedDate(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[16])));
                    sleepMeasurements.setIsDeleted(lastSleepMesaurementMasterCursor.getInt(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[17])) == 1);
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])) != null)
                        sleepMeasurements.setGlobalTime(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[18])));
                    sleepMeasurements.setSource(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[19])));
                    if (lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])) != null)
                        sleepMeasurements.setUpdatedSource(lastSleepMesaurementMasterCursor.getString(lastSleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])));

                }
            }
            // The cursor is closed only on the normal path. On an exception the method returns
            // null unless a row was already read.
            lastSleepMesaurementMasterCursor.close(); // Close the cursor
        } catch (Exception e) {
            log.error("selectSleepMeasurementByMeasurementId() - " + e);
        } finally {
            if (mDatabase != null && mDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase(); // Closing database connection
            }
        }
        return sleepMeasurements;
    }

}
