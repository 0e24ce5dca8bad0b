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
import android.content.ContentValues;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import net.zetetic.database.sqlcipher.SQLiteStatement;
import java.text.ParseException;
import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import java.util.Calendar;
import android.text.TextUtils;
import java.util.HashMap;
import org.json.JSONArray;

public class SleepDataHelper {

    /**
     * Tag for the Android Log calls; most error output goes through the slf4j logger below
     * instead.
     */
    private static final String TAG = "SleepDataHelper";
    /**
     * Almost every method catches Exception, logs it here and carries on, so callers get a default
     * value (0, null, an empty string or an empty or partly filled list) instead of an exception.
     */
    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    /**
     * Period names that getSleepGraphHeaderRanges and getChartGraphData compare with
     * String.equals, which is case sensitive. So the month period must be passed as the upper-case
     * "MONTH", while the other three are capitalised words.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    public static final String POINTCOLOR = "pointColor";
    public static final String YVALUES = "yValue";
    public static final String XVALUES = "xValue";
    public static final String HOUR_24_DETAIL_LABEL_FORMAT = "24:00";
    /**
     * Earliest date of the chosen view, written by selectSleepInitialValuesByUserId. It starts
     * empty and keeps its previous value when that query returns no row or fails.
     */
    private String referenceDate = "";
    /**
     * Largest of the DeepSleep, LightSleep and Awake values found by
     * selectSleepInitialValuesByUserId. getSleepHourlyGraphData resets it to 0 whenever it runs.
     */
    private double maxValue;
    /**
     * Smallest of the same three columns from selectSleepInitialValuesByUserId; it starts at 0
     * until that query fills it.
     */
    private double minValue = 0;
    /**
     * Android context handed to CommonDataHelper.getJSONString whenever a row is serialized for
     * SynchronizationQueue.
     */
    private Context context;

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
     * Returns the non-deleted SleepMaster rows of Constants.USER_ID as fully populated
     * SleepMeasurements. The query filters only on that user id and the delete flag, and sorts by
     * the day of CreatedDate with the newest first. The result is an empty list when nothing
     * matches, and null only if the query itself throws before the list is created.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserId(int userId, Date weekStarDate, Date weekEndDate) {

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurementList = null;
        try {
            // Each SLEEP_MASTER_COLUMNS[n] lookup below fetches its value by name through
            // getColumnIndex. Position n must therefore name the column its setter expects;
            // reordering this array without updating the indexes would feed values into the wrong
            // fields.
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

            // ifnull turns a NULL IsDeleted into 0, so rows whose flag was never set are kept and
            // any non-zero flag drops the row.
            String whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0";
            // The bound argument is the global current user, read when the method runs.
            String[] whereArgs = {String.valueOf(Constants.USER_ID)};

            // date(CreatedDate) keeps only the day part, so rows created on the same day have no
            // guaranteed order among themselves.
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
            // A null cursor or zero rows skips the loop and leaves the empty list created just
            // above, which is what the method then returns.
            if (sleepMesaurementMasterCursor != null && sleepMesaurementMasterCursor.getCount() > 0) {
                while (sleepMesaurementMasterCursor.moveToNext()) {
                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    // Every mapped field is read by column name, so the cursor's physical column
                    // order is irrelevant.
                    sleepMeasurements.setSleepMasterId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[0])));
                    sleepMeasurements.setUserId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[1])));
                    sleepMeasurements.setDate(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[2])));
                    sleepMeasurements.setTotalSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[3])));
                    sleepMeasurements.setDeepSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[4])));
                    sleepMeasurements.setLightSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[5])));
                    sleepMeasurements.setAwake(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[6])));
                    sleepMeasurements.setGoalSleep(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[7])));
                    sleepMeasurements.setComment(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[8])));
                    // SQLite has no boolean type, so the flags are integers. Only exactly 1
                    // becomes true; 0, NULL (read as 0) or any other number becomes false.
                    sleepMeasurements.setIncludeInGraph(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[9])) == 1);
                    sleepMeasurements.setIsAddedManually(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[11])) == 1);
                    sleepMeasurements.setDeviceId(sleepMesaurementMasterCursor.getInt(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[12])));
                    // The nullable text columns are copied only when present, so the model keeps
                    // its own default for empty CreatedDate, UpdatedDate, DeletedDate, GlobalTime
                    // and UpdatedSource.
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
                    // Source is copied even when NULL; it is the key the sync and delete methods
                    // later match and cut.
                    sleepMeasurements.setSource(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[19])));
                    if (sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])) != null)
                        sleepMeasurements.setUpdatedSource(sleepMesaurementMasterCursor.getString(sleepMesaurementMasterCursor.getColumnIndex(SLEEP_MASTER_COLUMNS[20])));

                    sleepMeasurementList.add(sleepMeasurements);
                }
            }
            // Close the cursor
            sleepMesaurementMasterCursor.close();

        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
            // Returning from inside the catch still runs the finally block, so the connection is
            // released on the error path as well.
            return sleepMeasurementList;
        } finally {
            // The handle is given back only while it still reports open, so a connection that was
            // already closed is not closed a second time.
            if (mDatabase != null && mDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase(); // Closing database connection
            }
        }
        return sleepMeasurementList;
    }

    /**
     * Same mapping as the overload above, but sorted by the calendar day of Date, newest first,
     * with SleepMasterId descending as the tie-breaker. Several entries on one day therefore come
     * back with the newest id first in a stable order.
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

            // Filters on Constants.USER_ID and on the delete flag treated as 0 when NULL, exactly
            // as the overload above.
            String whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0";
            String[] whereArgs = {String.valueOf(Constants.USER_ID)};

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
            // This overload reports errors to both the Android log and the slf4j logger.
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
        // Stays null unless at least one row matches, so callers must check for null before
        // iterating.
        ArrayList<Integer> measurementMasterIdsList = null;
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] SLEEP_MASTER_COLUMNS = {
                    "SleepMasterId",
            };

            // This filter binds the userId argument directly.
            String whereClause = "UserId = ? and ifnull(IsDeleted,0) = 0";
            String[] whereArgs = {String.valueOf(userId)};

            Cursor sleepMeasurementMasterCursor = mDatabase.query(
                    "SleepMaster",
                    SLEEP_MASTER_COLUMNS,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    "date(Date)"
            );

            if (sleepMeasurementMasterCursor != null && sleepMeasurementMasterCursor.getCount() > 0) {
                measurementMasterIdsList = new ArrayList<>();
                while (sleepMeasurementMasterCursor.moveToNext()) {

                    // The value is read as int, which is enough for row ids that fit the int range
                    // used throughout this class.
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
        // Stays null when the user has no matching row or when the query fails.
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

            // Only rows shown in the graph count, so a newer entry with IncludeInGraph off is
            // passed over in favour of the latest visible one.
            String whereClause = "UserId=? AND ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0";
            String[] whereArgs = {String.valueOf(userId)};

            // The last argument "1" is the LIMIT, so the loop below runs at most once. With two
            // visible entries on the same newest day, which one is returned is not defined by the
            // order clause.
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

            // The single row is mapped into a new object; nothing is added to any list here.
            if (lastSleepMesaurementMasterCursor != null && lastSleepMesaurementMasterCursor.getCount() > 0) {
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
        // Stays null when no row has the given id or when the query fails.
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

            // Matches by primary key only, with no user or delete filter, so a soft-deleted row is
            // still returned and its IsDeleted flag is set to true on the result.
            String whereClause = "SleepMasterId=?";
            String[] whereArgs = {String.valueOf(measurementId)};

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
                // A primary-key match yields at most one row, so this loop runs at most once.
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


    /**
     * Returns the non-deleted rows of the given user whose IsPartiallyTransferData flag is 1, each
     * with all of its SleepDetails rows attached.
     */
    public ArrayList<SleepMeasurements> selectPartiallySleepMeasurementByMeasurementId(int userId)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        // Starting with an empty list means the method returns an empty list, never null, both
        // when nothing matches and when the query fails.
        ArrayList<SleepMeasurements> arrayList = new ArrayList<SleepMeasurements>();
        try
        {
            // Unlike several methods in this class, the user filter here uses the argument rather
            // than Constants.USER_ID.
            String[] whereArgs = new String[]{String.valueOf(userId)};
            String[] columns = new String[]{"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake",
                    "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
                    "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted",
                    "GlobalTime", "Source", "UpdatedSource", "IsPartiallyTransferData"};
            // ifnull on IsPartiallyTransferData keeps rows whose flag was never set out of the
            // result; only a stored 1 qualifies.
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId = ? AND  ifnull(IsDeleted,0) = 0 AND  ifnull(IsPartiallyTransferData,0) = 1", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                arrayList = new ArrayList<SleepMeasurements>();
                SleepMeasurements sleepMeasurements;
                while ((cursor.moveToNext()))
                {
                    sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null)
                    {
                        sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null)
                    {
                        sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null)
                    {
                        sleepMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    sleepMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null)
                    {
                        sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null)
                    {
                        sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    // The extra column read here is the same partial-transfer flag used in the
                    // filter, so it is always true for these rows.
                    sleepMeasurements.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1);
                    // selectSleepDetailsByMasterId opens and closes the database itself while this
                    // method still holds its handle, so DatabaseManager sees a nested open/close
                    // pair. The details, deleted ones included, are appended to the model's own
                    // list, so getSleepDetails must return a mutable, non-null list.
                    sleepMeasurements.getSleepDetails().addAll(selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId()));
                    arrayList.add(sleepMeasurements);
                }
            }
            cursor.close();
        } catch (Exception ex)
        {
            log.error("SelectPartiallySleepMeasurementByMeasurementId() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return arrayList;
    }

    /**
     * Counts the non-deleted rows of the measurement's own user whose Date text is identical to
     * the measurement's. The insert methods treat any count above 0 as a duplicate and skip the
     * row. An error returns 0, which those callers read as "not a duplicate".
     */
    private int checkForDuplicateByUserId(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        Cursor cursor;
        try
        {
            // Both values are bound as strings, so the Date comparison below is an exact text
            // match.
            String[] whereArgs = new String[]{String.valueOf(measurements.getUserId()), measurements.getDate()};
            String[] columns = new String[]{"count(*)"};
            // Because Date is compared as whole text, two entries on the same night whose times
            // differ by even one second are not duplicates of each other.
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // The value is read through the literal column name "count(*)", which is the name
                // SQLite gives an unaliased aggregate.
                result = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
        } catch (Exception ex)
        {
            log.error("checkForDuplicateByUserId() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return result;
    }

    /**
     * Looks up a SleepMaster row by its Source, deleted rows included, and returns that row's
     * GlobalTime. A null result can mean no such row, a NULL GlobalTime or a failed query.
     */
    public String checkMeasurementAlreadyExists(String source)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        String globalTime = null;
        Cursor cursor;
        try
        {
            String[] whereArgs = new String[]{source};
            // Source is bound as a parameter; no user filter applies, so a matching row of any
            // user is found.
            cursor = sQLiteDB.query("SleepMaster", new String[]{"GlobalTime"},"Source = ?", whereArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                // If several rows share the Source, only the first row the cursor returns is read.
                cursor.moveToFirst();
                globalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
            }
            cursor.close();
        } catch (Exception ex)
        {
            log.error("checkMeasurementAlreadyExists() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return globalTime;
    }

    /**
     * Finds a non-deleted row of Constants.USER_ID with the same Date text as the incoming record
     * and returns its id, Source and GlobalTime. The result is never null; when nothing matches it
     * is a fresh SleepMeasurements with its fields at their defaults.
     */
    public SleepMeasurements checkDuplicateForInsertWhileSync(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        // This local variable has the same name as the class; in the expressions below a name
        // followed by a dot resolves to the variable, so the setter calls act on this object.
        SleepMeasurements SleepMeasurements = new SleepMeasurements();
        Cursor cursor;
        try
        {
            String[] whereArgs = new String[]{String.valueOf(Constants.USER_ID), measurements.getDate()};
            String[] columns = new String[]{"SleepMasterId", "GlobalTime", "Source"};
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                // Only the first matching row is copied, even if several rows share the Date.
                cursor.moveToFirst();
                SleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex("SleepMasterId")));
                SleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                {
                    SleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                }
            }
            cursor.close();
        } catch (Exception ex)
        {
            log.error("checkDuplicateForInsertWhileSync() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurements;
    }

    /**
     * Like the insert check above, but rows whose Source equals the incoming record's Source are
     * excluded. The result therefore names a different record that already occupies the same Date.
     */
    public SleepMeasurements checkDuplicateForUpdateWhileSync(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements SleepMeasurements = new SleepMeasurements();
        Cursor cursor;
        try
        {
            // The incoming Source is bound as the third argument for the <> comparison.
            String[] whereArgs = new String[]{String.valueOf(Constants.USER_ID), measurements.getDate(), measurements.getSource()};
            String[] columns = new String[]{"SleepMasterId", "GlobalTime"};
            // A stored row whose Source is NULL makes the <> comparison unknown in SQL, so such a
            // row never matches.
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0 AND Source <> ?", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                SleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex("SleepMasterId")));
                if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                {
                    SleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                }
            }
            cursor.close();

        } catch (Exception ex)
        {
            log.error("checkDuplicateForUpdateWhileSync() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurements;
    }

    /**
     * Counts the other non-deleted rows of the same user on the same Date text, leaving out the
     * row being edited. Example: editing id 7 to a Date that id 9 already holds gives 1 and
     * updateSleepMeasurement writes nothing; keeping id 7's own Date gives 0.
     */
    public int checkDuplicateForUpdate(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        Cursor cursor;
        try
        {
            // The row's own id is passed as text and compared with <> so that the edited row never
            // counts as its own duplicate.
            String[] whereArgs = new String[]{String.valueOf(measurements.getUserId()), measurements.getDate(), String.valueOf(measurements.getSleepMasterId())};
            String[] columns = new String[]{"count(*)"};
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0 AND SleepMasterId <> ?",whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
        } catch (Exception ex)
        {
            log.error("checkDuplicateForUpdate() - " + ex);
        }
    finally
    {
        if (sQLiteDB != null && sQLiteDB.isOpen())
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
        return result;
    }

    /**
     * Returns every SleepDetails row of one master, ordered by Datetime text ascending,
     * soft-deleted rows included. The list is empty, never null, when there are no rows or the
     * query fails.
     */
    public ArrayList<SleepDetails> selectSleepDetailsByMasterId(int sleepMasterId)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        ArrayList<SleepDetails> arrayList = new ArrayList<SleepDetails>();
        try
        {
            String[] whereArgs = new String[]{String.valueOf(sleepMasterId)};
            String[] columns = new String[]{"SleepDetailId", "SleepMasterId", "UserId", "Datetime", "ByteValue", "SleepMode", "DeviceId", "CreatedDate", "GlobalTime", "Source", "IsDeleted"};
            // There is no IsDeleted filter, which deleteSleepDetail and updateSleepMeasurement
            // depend on when they re-read rows they have just changed and queue them for sync.
            cursor = sQLiteDB.query("SleepDetails", columns, "SleepMasterId=?", whereArgs, null, null, "Datetime");

            if (cursor != null && cursor.getCount() > 0)
            {
                while ((cursor.moveToNext()))
                {
                    SleepDetails SleepDetails = new SleepDetails();
                    SleepDetails.setSleepDetailId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    SleepDetails.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    SleepDetails.setUserId(cursor.getInt(cursor.getColumnIndex(columns[2])));
                    SleepDetails.setDatetime(cursor.getString(cursor.getColumnIndex(columns[3])));
                    // ByteValue and SleepMode are copied as plain integers.
                    SleepDetails.setByteValue(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    SleepDetails.setSleepMode(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    SleepDetails.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    if (cursor.getString(cursor.getColumnIndex(columns[7])) != null)
                    {
                        SleepDetails.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[7])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[8])) != null)
                    {
                        SleepDetails.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[8])));
                    }
                    // Source is copied only when present, so a detail without a stored Source
                    // keeps the model's default.
                    if (cursor.getString(cursor.getColumnIndex(columns[9])) != null)
                    {
                        SleepDetails.setSource(cursor.getString(cursor.getColumnIndex(columns[9])));
                    }
                    // Here any positive value counts as deleted, while the SleepMaster mappings
                    // above accept only exactly 1.
                    SleepDetails.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[10])) > 0);
                    arrayList.add(SleepDetails);
                }
                cursor.close();
            }
        } catch (Exception ex)
        {
            log.error("selectSleepDetailsByMasterId() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return arrayList;
    }

    /**
     * Returns one non-deleted detail by its id, or null when the id is missing, the row is flagged
     * deleted, or the query fails.
     */
    public SleepDetails selectSleepDetailsBySleepDetailId(int sleepDetailId)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        SleepDetails SleepDetails = null;
        try
        {
            String[] whereArgs = new String[]{String.valueOf(sleepDetailId)};
            String[] columns = new String[]{"SleepDetailId", "SleepMasterId", "UserId", "Datetime", "ByteValue", "SleepMode", "DeviceId", "CreatedDate", "GlobalTime", "Source", "IsDeleted"};
            // ifNull makes rows with a NULL delete flag count as not deleted.
            cursor = sQLiteDB.query("SleepDetails", columns, "SleepDetailId = ? And ifNull(IsDeleted, 0) = 0", whereArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                SleepDetails = new SleepDetails();
                SleepDetails.setSleepDetailId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                SleepDetails.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                SleepDetails.setUserId(cursor.getInt(cursor.getColumnIndex(columns[2])));
                SleepDetails.setDatetime(cursor.getString(cursor.getColumnIndex(columns[3])));
                SleepDetails.setByteValue(cursor.getInt(cursor.getColumnIndex(columns[4])));
                SleepDetails.setSleepMode(cursor.getInt(cursor.getColumnIndex(columns[5])));
                SleepDetails.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[6])));
                if (cursor.getString(cursor.getColumnIndex(columns[7])) != null)
                {
                    SleepDetails.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[7])));
                }
                if (cursor.getString(cursor.getColumnIndex(columns[8])) != null)
                {
                    SleepDetails.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[8])));
                }
                if (cursor.getString(cursor.getColumnIndex(columns[9])) != null)
                {
                    SleepDetails.setSource(cursor.getString(cursor.getColumnIndex(columns[9])));
                }
                SleepDetails.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[10])) > 0);
                cursor.close();
            }
        } catch (Exception ex)
        {
            log.error("selectSleepDetailsBySleepDetailId() - " + ex);
        } finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepDetails;
    }

    /**
     * Inserts one SleepMaster row from the caller's values after the same-user, same-Date
     * duplicate check. Returns the new row id, or 0 when a duplicate exists or an exception
     * occurs. It generates no Source, queues no sync entry and writes no detail rows.
     */
    public int insertSleepMeasurement(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        try
        {
            // The duplicate check opens and closes its own connection while this method still
            // holds one.
            if (checkForDuplicateByUserId(measurements) == 0)
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserId", measurements.getUserId());
                contentValues.put("Date", measurements.getDate());
                contentValues.put("TotalSleep", measurements.getTotalSleep());
                contentValues.put("DeepSleep", measurements.getDeepSleep());
                contentValues.put("LightSleep", measurements.getLightSleep());
                contentValues.put("Awake", measurements.getAwake());
                contentValues.put("GoalSleep", measurements.getGoalSleep());
                contentValues.put("Comment", measurements.getComment());
                // The boolean flags are stored as 1 or 0, which the readers in this class map back
                // with == 1.
                contentValues.put("IncludeInGraph", measurements.isIncludeInGraph());
                contentValues.put("IsAddedManually", measurements.isIsAddedManually());
                contentValues.put("IsUpdatedManually", measurements.isIsUpdatedManually());
                contentValues.put("DeviceId", measurements.getDeviceId());
                // CreatedDate and GlobalTime are taken from the model as given; this method does
                // not stamp the current time.
                contentValues.put("CreatedDate", measurements.getCreatedDate());
                contentValues.put("IsDeleted", measurements.isIsDeleted());
                contentValues.put("GlobalTime", measurements.getGlobalTime());
                contentValues.put("Source", measurements.getSource());
               // insert reports a rejected row as -1 rather than throwing, so the result can be -1
               // as well as 0 or a positive id.
               result =(int) sQLiteDB.insert("SleepMaster", null, contentValues);
            }
        } catch (Exception ex)
        {
            log.error("insertSleepMeasurement() - " + ex);
        }
        finally
        {
            if (sQLiteDB != null && sQLiteDB.isOpen())
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return result;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepMeasurements(ArrayList<SleepMeasurements> sleepMeasurementsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        int measurementsInsertedSuccessfully = 0;
        try {
            getSleepMeasurementMaxValue();

            ArrayList<SleepMeasurements> newMeasurements = new ArrayList<>();
            ArrayList<SleepDetails> newSleepDetails = new ArrayList<>();

            log.debug("Sleep DataTransfer : Checking duplicate records.");
            //Checking duplicate records
            for (SleepMeasurements measurement : sleepMeasurementsList) {
                // Every candidate is checked against the database before any of them is inserted,
                // so two entries in the same batch with an identical Date both pass and both are
                // stored.
                int checkCounter = checkForDuplicateByUserId(measurement);
                if (checkCounter == 0) {
                    newMeasurements.add(measurement);
                }
            }
            log.debug("Sleep DataTransfer : Duplicate check complete.");
            log.debug("Sleep DataTransfer : Transfered measurements : " + sleepMeasurementsList.size());
            // The duplicate count logged is the batch size minus the number of entries that passed
            // the check.
            log.debug("Sleep DataTransfer : Duplicate measurements : " + (sleepMeasurementsList.size() - newMeasurements.size()));
            log.debug("Sleep DataTransfer : New measurements : " + newMeasurements.size());
            log.debug("Sleep DataTransfer : Storing measurements in database.");

            for (SleepMeasurements measurement : newMeasurements) {
                ContentValues contentValues = new ContentValues();
                int myMeasurementId = 0;

                measurement.setRevision(1);
                String deviceId = Constants.APP_DEVICE_ID;
                // Source is the app type and version, the device id, the tag "SLM" and a record
                // number that Utilities.getRecordNumber derives from the current highest
                // SleepMasterId. The maximum is re-read for every entry after the previous insert,
                // so successive entries get successive numbers. deleteSleepMeasurement later cuts
                // this string at "SLM" to build UpdatedSource.
                String source = Constants.APP_TYPE_AND_VERSION + deviceId + "SLM" + Utilities.getRecordNumber(getSleepMeasurementMaxValue());
                // The generated Source is also written back onto the caller's object.
                measurement.setSource(source);

                // One Date instance feeds both strings, so CreatedDate and GlobalTime describe the
                // same instant in their two formats.
                Date dateForDF = new Date();
                String createdDate = Constants.getDateFormatting(dateForDF, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalTime = Constants.getDateFormatting(dateForDF, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                contentValues.put("UserId", measurement.getUserId());
                contentValues.put("Date", measurement.getDate());
                contentValues.put("TotalSleep", measurement.getTotalSleep());
                contentValues.put("DeepSleep", measurement.getDeepSleep());
                contentValues.put("LightSleep", measurement.getLightSleep());
                contentValues.put("Awake", measurement.getAwake());
                contentValues.put("GoalSleep", measurement.getGoalSleep());
                contentValues.put("Comment", measurement.getComment());
                contentValues.put("IncludeInGraph", measurement.isIncludeInGraph());
                contentValues.put("IsAddedManually", measurement.isIsAddedManually());
                contentValues.put("IsUpdatedManually", measurement.isIsUpdatedManually());
                contentValues.put("DeviceId", measurement.getDeviceId());
                contentValues.put("CreatedDate", createdDate);
                // New rows are always stored as not deleted, whatever the model says; the sync
                // insert instead copies the incoming flag.
                contentValues.put("IsDeleted", false);
                contentValues.put("GlobalTime", globalTime);
                contentValues.put("Source", measurement.getSource());
                // Only this bulk insert writes the partial-transfer flag; the other insert methods
                // leave it out.
                contentValues.put("IsPartiallyTransferData", measurement.isIsPartiallyTransferData());

                myMeasurementId = (int) sqLiteDatabase.insert("SleepMaster", null, contentValues);

                // Only a positive id counts as inserted; only then is the row queued for sync and
                // its details stored.
                if (myMeasurementId > 0) {
                    measurementsInsertedSuccessfully++;
                    // manageHistory re-reads the freshly inserted row, so the queued JSON contains
                    // the values just written, including the generated Source.
                    manageHistory(myMeasurementId);
                    // Each detail is re-pointed at the new master id before insertion. Clearing
                    // the list after every master keeps one night's details from being inserted
                    // again under the next.
                    for (SleepDetails values : measurement.getSleepDetails()) {
                        values.setSleepMasterId(myMeasurementId);
                        newSleepDetails.add(values);
                    }
                    insertSleepDetails(newSleepDetails);
                    newSleepDetails.clear();
                }
            }

            log.debug("Sleep DataTransfer : Measurements stored into database.");
            log.debug("Sleep DataTransfer : Stored measurements : " + measurementsInsertedSuccessfully);
            log.debug("Sleep DataTransfer : Storing Sleep Details in database.");
            log.debug("Sleep DataTransfer : Sleep Details stored into database.");

        } catch (Exception exp) {
            log.error("InsertSleepMeasurements() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepMeasurementForSync(ArrayList<SleepMeasurements> sleepMeasurementsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        int measurementsInsertedSuccessfully = 0;
        try {
            ArrayList<SleepMeasurements> newSleepMeasurements = new ArrayList<>();
            ArrayList<SleepDetails> NewSleepDetailsList = new ArrayList<>();

            //Skip measurements that are already stored for the user
            for (SleepMeasurements measurements : sleepMeasurementsList) {
                // As in the device import, duplicates are judged against stored rows only, so two
                // incoming records with the same Date in one batch are both inserted.
                int checkCounter = checkForDuplicateByUserId(measurements);
                if (checkCounter == 0) {
                    newSleepMeasurements.add(measurements);
                }
            }

            for (SleepMeasurements measurements : newSleepMeasurements) {
                ContentValues contentValues = new ContentValues();
                int myMeasurementId = 0;

                contentValues.put("UserId", measurements.getUserId());
                contentValues.put("Date", measurements.getDate());
                contentValues.put("TotalSleep", measurements.getTotalSleep());
                contentValues.put("DeepSleep", measurements.getDeepSleep());
                contentValues.put("LightSleep", measurements.getLightSleep());
                contentValues.put("Awake", measurements.getAwake());
                contentValues.put("GoalSleep", measurements.getGoalSleep());
                contentValues.put("Comment", measurements.getComment());
                contentValues.put("IncludeInGraph", measurements.isIncludeInGraph());
                contentValues.put("IsAddedManually", measurements.isIsAddedManually());
                contentValues.put("IsUpdatedManually", measurements.isIsUpdatedManually());
                contentValues.put("DeviceId", measurements.getDeviceId());
                contentValues.put("CreatedDate", measurements.getCreatedDate());
                contentValues.put("IsDeleted", measurements.isIsDeleted());
                contentValues.put("GlobalTime", measurements.getGlobalTime());
                contentValues.put("Source", measurements.getSource());

                myMeasurementId = (int) sqLiteDatabase.insert("SleepMaster", null, contentValues);

                if (myMeasurementId > 0) {
                    measurementsInsertedSuccessfully++;
                    // Incoming records may carry no detail list, so it is checked for null first;
                    // the copy into a new list is iterated while the ids are set.
                    if (measurements.getSleepDetails() != null) {
                        ArrayList<SleepDetails> newSleepDetailList = new ArrayList<>();
                        newSleepDetailList.addAll(measurements.getSleepDetails());

                        for (SleepDetails values : newSleepDetailList) {
                            // Incoming details receive the local id of their new master, because
                            // the id they arrived with belongs to another database.
                            values.setSleepMasterId(myMeasurementId);
                            NewSleepDetailsList.add(values);
                        }
                    }
                    // The shared list is cleared after each master, so one master's details are
                    // never inserted again under the next.
                    if (NewSleepDetailsList.size() > 0) {
                        insertSleepDetailForSync(NewSleepDetailsList);
                        NewSleepDetailsList.clear();
                    }
                }
            }
        } catch (Exception exp) {
            log.error("insertSleepMeasurementForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepDetails(ArrayList<SleepDetails> sleepDetailsList) {
        // The connection is opened before the try block, and the timestamps below are computed
        // outside it.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        getSleepDetailMaxValue();

        // The single Date makes every detail of this call share one CreatedDate and one
        // GlobalTime.
        Date date = new Date();
        int detailsInsertedSuccessfully = 0;
        String createdDate = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        String globalTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
        try{
            String sourceId;
            int mySleepDetailId = 0;

            for (SleepDetails detail : sleepDetailsList) {
                String deviceId = Constants.APP_DEVICE_ID;
                // The maximum is read again for every detail and already includes the row inserted
                // in the previous iteration. Example: with 41 as the highest id before the call,
                // the first detail's number comes from 41 and the second's from 42.
                sourceId = Constants.APP_TYPE_AND_VERSION + deviceId + "SLD" + Utilities.getRecordNumber(getSleepDetailMaxValue());
                // The new Source is written back onto the caller's detail object as well as into
                // the row.
                detail.setSource(sourceId);

                ContentValues contentValues = new ContentValues();
                contentValues.put("SleepMasterId", detail.getSleepMasterId());
                contentValues.put("UserId", detail.getUserId());
                contentValues.put("Datetime", detail.getDatetime());
                contentValues.put("ByteValue", detail.getByteValue());
                contentValues.put("SleepMode", detail.getSleepMode());
                contentValues.put("DeviceId", detail.getDeviceId());
                contentValues.put("CreatedDate", createdDate);
                contentValues.put("GlobalTime", globalTime);
                contentValues.put("Source", detail.getSource());

                mySleepDetailId = (int) sqLiteDatabase.insert("SleepDetails", null, contentValues);
                // A detail is counted and queued only when insert returned a positive id.
                if (mySleepDetailId > 0) {
                    insertSleepDetailMeasurementHistory(mySleepDetailId);
                    detailsInsertedSuccessfully++;
                }
            }
        } catch (Exception exp) {
            log.error("insertSleepDetails() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return detailsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepDetailForSync(ArrayList<SleepDetails> sleepDetailsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        int detailsInsertedSuccessfully = 0;
        try{
            ContentValues contentValues;
            for (SleepDetails detail : sleepDetailsList) {
                contentValues = new ContentValues();
                contentValues.put("SleepMasterId", detail.getSleepMasterId());
                contentValues.put("UserId", detail.getUserId());
                contentValues.put("Datetime", detail.getDatetime());
                contentValues.put("ByteValue", detail.getByteValue());
                contentValues.put("SleepMode", detail.getSleepMode());
                contentValues.put("DeviceId", detail.getDeviceId());
                // The incoming timestamps are kept so the row stays identical to the copy it came
                // from.
                contentValues.put("CreatedDate", detail.getCreatedDate());
                contentValues.put("GlobalTime", detail.getGlobalTime());
                contentValues.put("Source", detail.getSource());

                if ((int) sqLiteDatabase.insert("SleepDetails", null, contentValues) > 0)
                    detailsInsertedSuccessfully++;
            }
        } catch (Exception exp) {
            log.error("insertSleepDetailForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return detailsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void insertSleepDetailMeasurementHistory(int mySleepDetailId) {

        // Runs when cloud mode is on or the user is not a guest; only a guest without cloud queues
        // nothing. manageHistory uses the same condition, written the other way round.
        if(Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            try {
                // A null projection selects every column, so any column added to SleepDetails
                // later also ends up in the queued JSON.
                Cursor cursor = sqLiteDatabase.query(
                        "SleepDetails",
                        null,
                        "SleepDetailId =?",
                        new String[]{String.valueOf(mySleepDetailId)},
                        null,
                        null,
                        null);

                // getJSONString consumes the cursor; what it produces for an id with no row is
                // decided inside that helper.
                String mySleepDetailJSON = CommonDataHelper.getJSONString(context, cursor);

                ContentValues values = new ContentValues();
                values.put("UserId", Constants.USER_ID);
                // TableName tells the consumer of the queue which table the JSON came from.
                values.put("TableName", "SleepDetails");
                values.put("RecordData", mySleepDetailJSON);

                sqLiteDatabase.insert("SynchronizationQueue", null, values);
                cursor.close();
            } catch (Exception exp) {
                log.error("insertSleepDetailMeasurementHistory() - " + exp);
            } finally {
                if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int updateSleepMeasurement(SleepMeasurements sleepMeasurements, boolean updateDays, int selectedDays) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        int msAffectedRows = 0;

        try{
            // The check opens its own connection while this method still holds one.
            int checkCounter = checkDuplicateForUpdate(sleepMeasurements);
            if(checkCounter == 0)
            {
                ContentValues values = new ContentValues();
                // UserId, DeviceId, Source and the creation fields are left out of the update, so
                // they keep their stored values.
                values.put("Date", sleepMeasurements.getDate());
                values.put("TotalSleep", sleepMeasurements.getTotalSleep());
                values.put("DeepSleep", sleepMeasurements.getDeepSleep());
                values.put("LightSleep", sleepMeasurements.getLightSleep());
                values.put("Awake", sleepMeasurements.getAwake());
                values.put("GoalSleep", sleepMeasurements.getGoalSleep());
                values.put("Comment", sleepMeasurements.getComment());
                values.put("IncludeInGraph", sleepMeasurements.isIncludeInGraph());
                values.put("IsUpdatedManually", sleepMeasurements.isIsUpdatedManually());
                // UpdatedDate, Revision, GlobalTime and UpdatedSource are all taken from the
                // caller; this method computes none of them.
                values.put("UpdatedDate", sleepMeasurements.getUpdatedDate());
                values.put("Revision", sleepMeasurements.getRevision());
                values.put("GlobalTime", sleepMeasurements.getGlobalTime());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // The row is matched by its id, so a soft-deleted row with that id would also be
                // updated.
                msAffectedRows = sqLiteDatabase.update(
                        "SleepMaster",
                        values,
                        "SleepMasterId=?",
                        new String[]{String.valueOf(sleepMeasurements.getSleepMasterId()) });

                if(updateDays)
                {
                    // Shift the detail timestamps by the selected number of days
                    String strSelectedDays = String.valueOf(selectedDays);
                    // SQLite's datetime modifier needs an explicit sign for a forward shift: 3
                    // becomes "+3 day", -2 stays "-2 day", and 0 gives "0 day", which leaves every
                    // timestamp unchanged.
                    strSelectedDays = (selectedDays > 0) ? String.valueOf("+" + selectedDays) : strSelectedDays;

                    // The shift happens in SQL for all details of the night at once, soft-deleted
                    // ones included, and each gets the current GlobalTime. DateTime reaches the
                    // Datetime column because SQLite identifiers are case-insensitive. The master
                    // id is concatenated into the statement as an integer.
                    String queryUpdateDetails = "update SleepDetails " +
                            "Set DateTime = datetime(DateTime, '" + strSelectedDays + " day'), " +
                            "GlobalTime = '" + Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true) + "' " +
                            "where SleepMasterId = " + sleepMeasurements.getSleepMasterId();
                    sqLiteDatabase.execSQL(queryUpdateDetails);

                    // Insert Sleep Details into History
                    ArrayList<SleepDetails> myExistingSleepDetails = selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId());

                    for(SleepDetails sleepDetail : myExistingSleepDetails)
                        insertSleepDetailMeasurementHistory(sleepDetail.getSleepDetailId());
                }
            }
        } catch (Exception exp) {
            log.error("updateSleepMeasurement() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return msAffectedRows;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void updateSleepMeasurementForSync(ArrayList<SleepMeasurements> sleepMeasurementsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try{
            ArrayList<SleepDetails> SleepDetailsList = new ArrayList<>();
            ContentValues values;
            for(SleepMeasurements sleepMeasurements : sleepMeasurementsList) {
                values = new ContentValues();
                values.put("Date", sleepMeasurements.getDate());
                values.put("TotalSleep", sleepMeasurements.getTotalSleep());
                values.put("DeepSleep", sleepMeasurements.getDeepSleep());
                values.put("LightSleep", sleepMeasurements.getLightSleep());
                values.put("Awake", sleepMeasurements.getAwake());
                values.put("GoalSleep", sleepMeasurements.getGoalSleep());
                values.put("Comment", sleepMeasurements.getComment());
                values.put("IncludeInGraph", sleepMeasurements.isIncludeInGraph());
                values.put("IsUpdatedManually", sleepMeasurements.isIsUpdatedManually());
                values.put("UpdatedDate", sleepMeasurements.getUpdatedDate());
                values.put("DeletedDate", sleepMeasurements.getDeletedDate());
                values.put("IsDeleted", sleepMeasurements.isIsDeleted());
                values.put("Revision", sleepMeasurements.getRevision());
                values.put("GlobalTime", sleepMeasurements.getGlobalTime());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // Every stored row whose Source equals the incoming one receives these values,
                // whatever its local id or user.
                sqLiteDatabase.update(
                        "SleepMaster",
                        values,
                        "Source = ?",
                        new String[]{sleepMeasurements.getSource()});

                // Details are gathered across all masters first and applied after the loop in a
                // single call.
                if(sleepMeasurements.getSleepDetails() != null) {
                    SleepDetailsList.addAll(sleepMeasurements.getSleepDetails());
                }
            }
            if(SleepDetailsList.size() > 0)
                updateSleepDetailsForSync(SleepDetailsList);
        } catch (Exception exp) {
            log.error("updateSleepMeasurementForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void updateSleepDetailsForSync(ArrayList<SleepDetails> sleepDetailsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try{
            ContentValues values;
            for(SleepDetails sleepDetails : sleepDetailsList) {
                values = new ContentValues();
                // DateTime resolves to the Datetime column through SQLite's case-insensitive
                // names.
                values.put("DateTime", sleepDetails.getDatetime());
                values.put("ByteValue", sleepDetails.getByteValue());
                values.put("SleepMode", sleepDetails.getSleepMode());
                values.put("DeviceId", sleepDetails.getDeviceId());
                values.put("CreatedDate", sleepDetails.getCreatedDate());
                values.put("GlobalTime", sleepDetails.getGlobalTime());

                sqLiteDatabase.update(
                        "SleepDetails",
                        values,
                        "Source = ?",
                        new String[]{sleepDetails.getSource()});
            }
        } catch (Exception exp) {
            log.error("updateSleepDetailsForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Soft-deletes one night. It sets IsDeleted, DeletedDate, the current GlobalTime and an
     * UpdatedSource naming this device, queues the row for sync if it changed, then soft-deletes
     * and queues all of its details. Returns the number of master rows changed, which is 0 when
     * the row was already deleted.
     */
    public int deleteSleepMeasurement(SleepMeasurements sleepMeasurements) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sleepMeasurement = sleepMeasurements.getSource();
            Date presentDate = new Date();
            // The two strings describe the same instant: one in the plain date-time pattern for
            // DeletedDate, one in the GlobalTime pattern.
            String presentDateWithDeletedUpdatedValues = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            // Keeps the stored Source from "SLM" onward, dropping the prefix of the app and device
            // that created it. A Source without "SLM" makes indexOf return -1 and substring throw;
            // the catch logs it and the method returns 0 with nothing changed.
            sleepMeasurement = sleepMeasurement.substring(sleepMeasurement.indexOf("SLM"), sleepMeasurement.length());
            // The new UpdatedSource is this app's type and version plus this device's id, followed
            // by the original record tag and number.
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sleepMeasurement;
            // The caller's object receives the same deletion values that are written, so it
            // matches the stored row afterwards.
            sleepMeasurements.setDeletedDate(presentDateWithDeletedUpdatedValues);
            sleepMeasurements.setGlobalTime(presentDateWithDeletedUpdatedValuesForInsert);
            sleepMeasurements.setUpdatedSource(updatedSource);
            ContentValues realisingSleepContentVal = new ContentValues();
            realisingSleepContentVal.put("IsDeleted", true);
            realisingSleepContentVal.put("DeletedDate", sleepMeasurements.getDeletedDate());
            realisingSleepContentVal.put("GlobalTime", sleepMeasurements.getGlobalTime());
            realisingSleepContentVal.put("UpdatedSource", sleepMeasurements.getUpdatedSource());
            // The IsDeleted = 0 guard makes a second call change nothing and return 0, so the
            // master is queued for sync at most once.
            i = sqLiteDatabase.update("SleepMaster", realisingSleepContentVal, "SleepMasterId = ? And ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});
            if (i > 0) {
                manageHistory(sleepMeasurements.getSleepMasterId());
            }
            // Details are flagged and queued even when the master was already deleted and nothing
            // above changed.
            deleteSleepDetail(sleepMeasurements.getSleepMasterId());
        } catch (Exception e) {
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Same soft delete as deleteSleepMeasurement, except that the master row is not queued for
     * sync; the detail step still queues every detail through deleteSleepDetail.
     */
    public int deleteSleepMeasurementForSync(SleepMeasurements sleepMeasurements) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sleepMeasurement = sleepMeasurements.getSource();
            Date presentDate = new Date();
            String presentDateWithDeletedUpdatedValues = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            // Like the local delete, this requires the stored Source to contain "SLM"; otherwise
            // the substring throws and the catch logs it with nothing changed.
            sleepMeasurement = sleepMeasurement.substring(sleepMeasurement.indexOf("SLM"), sleepMeasurement.length());
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sleepMeasurement;
            sleepMeasurements.setDeletedDate(presentDateWithDeletedUpdatedValues);
            sleepMeasurements.setGlobalTime(presentDateWithDeletedUpdatedValuesForInsert);
            sleepMeasurements.setUpdatedSource(updatedSource);
            ContentValues realisingSleepContentVal = new ContentValues();
            realisingSleepContentVal.put("IsDeleted", true);
            realisingSleepContentVal.put("DeletedDate", sleepMeasurements.getDeletedDate());
            realisingSleepContentVal.put("GlobalTime", sleepMeasurements.getGlobalTime());
            realisingSleepContentVal.put("UpdatedSource", sleepMeasurements.getUpdatedSource());
            i = sqLiteDatabase.update("SleepMaster", realisingSleepContentVal, "SleepMasterId = ? And ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});

            deleteSleepDetail(sleepMeasurements.getSleepMasterId());
        } catch (Exception e) {
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Flags every detail of the master as deleted and gives them all a fresh GlobalTime, rows
     * already deleted included, then queues each of them for sync.
     */
    public int deleteSleepDetail(int sleepMasterId) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            Date presentDate = new Date();
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            ContentValues realisingSleepDetailContentVal = new ContentValues();
            realisingSleepDetailContentVal.put("IsDeleted", true);
            realisingSleepDetailContentVal.put("GlobalTime", presentDateWithDeletedUpdatedValuesForInsert);
            // No IsDeleted condition is used, so details deleted earlier are stamped again with
            // the new GlobalTime.
            sqLiteDatabase.update("SleepDetails", realisingSleepDetailContentVal, "SleepMasterId = ?", new String[]{String.valueOf(sleepMasterId)});

            // The re-read returns the rows just flagged, because selectSleepDetailsByMasterId does
            // not filter on IsDeleted.
            ArrayList<SleepDetails> sleepDetailsArrayList = selectSleepDetailsByMasterId(sleepMasterId);
            for (SleepDetails sleepDetails : sleepDetailsArrayList) {
                insertSleepDetailMeasurementHistory(sleepDetails.getSleepDetailId());
            }
        } catch (Exception e) {
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Flags only those details of the master that are not yet deleted and returns how many
     * changed. It then queues just the details whose GlobalTime equals the timestamp written here,
     * so rows deleted in an earlier call are not queued again.
     */
    public int deleteSleepDetail1(SleepMeasurements sleepMeasurements) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            Date presentDate = new Date();
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            ContentValues realisingSleepDetailContentVal = new ContentValues();
            realisingSleepDetailContentVal.put("IsDeleted", true);
            realisingSleepDetailContentVal.put("GlobalTime", presentDateWithDeletedUpdatedValuesForInsert);
            // The ifnull guard limits both the count and the new GlobalTime to rows that were
            // still live.
            i = sqLiteDatabase.update("SleepDetails", realisingSleepDetailContentVal, "SleepMasterId = ? and ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});
            if (i > 0) {
                for (SleepDetails sleepDetails : selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId())) {
                    // The match relies on the stored GlobalTime reading back as exactly the same
                    // string that was written.
                    if (presentDateWithDeletedUpdatedValuesForInsert.equals(sleepDetails.getGlobalTime()))
                        insertSleepDetailMeasurementHistory(sleepDetails.getSleepDetailId());
                }
            }
        } catch (Exception e) {
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Removes the weekly averages of the weeks containing startDate and endDate, so that
     * insertSleepWeeklyAverageOfUser with the same dates can rebuild just those weeks. The first
     * SELECT only checks whether the user has any weekly rows at all.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // The user id is concatenated into the SQL as an integer.
            String sqlQueryForSleepWeeklyAverage = "Select * from SleepWeeklyAverages where UserId = " + userId;
            Cursor sleepWeeklyAverageCursor = sqLiteDatabase.rawQuery(sqlQueryForSleepWeeklyAverage, null);
            if (sleepWeeklyAverageCursor.getCount() > 0) {
                String sqlQueryForSleepWeeklyAverageValues;
                // With FIRST_DAY_OF_WEEK 0, 'weekday 6' moves to the next Saturday on or after the
                // date and '-6 days' goes back to that week's Sunday; otherwise 'weekday 0' and
                // '-6 days' give a Monday start. Example: a Wednesday maps to the Sunday three
                // days earlier in the first case, or to the Monday two days earlier in the second.
                if (Constants.FIRST_DAY_OF_WEEK == 0) {
                    sqlQueryForSleepWeeklyAverageValues = "Delete from SleepWeeklyAverages where "
                            + "WeekStartDate in (date(?, 'start of day', 'weekday 6', '-6 days'), date("
                            + "?, 'start of day', 'weekday 6', '-6 days')) and UserId = " + userId;
                } else {
                    sqlQueryForSleepWeeklyAverageValues = "Delete from SleepWeeklyAverages where "
                            + "WeekStartDate in (date(?, 'start of day', 'weekday 0', '-6 days'), date("
                            + "?, 'start of day', 'weekday 0', '-6 days')) and UserId = " + userId;
                }
                // Both dates are bound as parameters; when they fall in the same week the IN list
                // names one week twice.
                sqLiteDatabase.execSQL(sqlQueryForSleepWeeklyAverageValues, new Object[]{startDate, endDate});
            }
            sleepWeeklyAverageCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Deletes the monthly rows whose Year and Month equal those of startDate or endDate. strfTime
     * yields text such as "03", and the matching insert stores Year and Month from the same
     * strfTime calls, so the values compare as equal.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sqlQueryForSleepMonthlyAverage = "Select * from SleepMonthlyAverages where UserId = " + userId;
            Cursor sleepMonthlyAveragesCursor = sqLiteDatabase.rawQuery(sqlQueryForSleepMonthlyAverage, null);
            if (sleepMonthlyAveragesCursor.getCount() > 0) {
                String sqlQueryForSleepMonthlyAverageValue = "Delete from SleepMonthlyAverages where ((Year = strfTime('%Y', ?) and "
                        + "Month =strfTime('%m', ?)) or (Year == strfTime('%Y', ?) and "
                        + "Month = strfTime('%m', ?))) and UserId = " + userId;
                // startDate fills the first two placeholders and endDate the last two, matching
                // the two Year/Month pairs in the statement.
                sqLiteDatabase.execSQL(sqlQueryForSleepMonthlyAverageValue, new Object[]{startDate, startDate, endDate, endDate});
            }
            sleepMonthlyAveragesCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Deletes the yearly rows for the years of startDate and endDate; a single row is deleted when
     * both dates share a year.
     */
    public void deleteSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sqlQueryForSleepYearlyAverages = "Select * from SleepYearlyAverages where UserId=" + userId;
            Cursor sleepYearlyAveragesCursor = sqLiteDatabase.rawQuery(sqlQueryForSleepYearlyAverages, null);
            if (sleepYearlyAveragesCursor.getCount() > 0) {
                String sqlQueryForSleepYearlyAveragesValues = "Delete from SleepYearlyAverages where Year in (strfTime('%Y', ?),"
                        + "strfTime('%Y', ?)) and UserId = " + userId;
                sqLiteDatabase.execSQL(sqlQueryForSleepYearlyAveragesValues, new Object[]{startDate, endDate});
            }
            sleepYearlyAveragesCursor.close();
        } catch (Exception e) {
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Recomputes the weekly averages of the one or two weeks containing startDate and endDate from
     * the user's non-deleted SleepMaster rows that are shown in the graph, inserting one row per
     * week. reCalculateAverages calls the matching delete before this insert.
     */
    public void insertSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        try {
            String sqlQueryForSleepWeeklyAverageInsert;
            if (Constants.FIRST_DAY_OF_WEEK == 0) {
                // Sunday-to-Saturday weeks: rows are grouped by their week start and avg() gives
                // real numbers, so TotalSleep values 420 and 480 in one week store 450. Order by
                // 2,4 refers to WeekStartDate and the average TotalSleep in the select list.
                sqlQueryForSleepWeeklyAverageInsert = "Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 6') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake ,avg(GoalSleep) AS GoalSleep from SleepMaster where date(Date, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))  and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
            } else {
                // Monday-to-Sunday variant: 'weekday 0' moves each Date to the Sunday on or after
                // it, which ends its week.
                sqlQueryForSleepWeeklyAverageInsert = "Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, date(Date, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 0') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake ,avg(GoalSleep) AS GoalSleep from SleepMaster where date(Date, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days'))  and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
            }
            // The compiled statement binds the two dates as parameters 1 and 2 and the user id as
            // 3; one executeInsert may add zero, one or two rows.
            SQLiteStatement compileForinsertSleepWeeklyAverages = sqLiteDatabase.compileStatement(sqlQueryForSleepWeeklyAverageInsert);
            compileForinsertSleepWeeklyAverages.bindString(1, startDate);
            compileForinsertSleepWeeklyAverages.bindString(2, endDate);
            compileForinsertSleepWeeklyAverages.bindLong(3, userId);
            compileForinsertSleepWeeklyAverages.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Recomputes the monthly averages for the months of startDate and endDate (just one month when
     * both share it) by grouping on year and month, from included, non-deleted rows.
     */
    public void insertSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // Year and Month are stored as the strfTime strings, for example Month "03" for March,
            // which is the form the month delete compares against.
            String sqlQueryForSleepMonthlyAverageInsert = "Insert into SleepMonthlyAverages(UserId, Year, Month, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, strfTime('%Y', Date) AS Year, strfTime('%m', Date) AS Month, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where ((strfTime('%Y',Date) = strfTime('%Y', ?) and strfTime('%m', Date) =strfTime('%m', ?)) or (strfTime('%Y', Date) == strfTime('%Y', ?) and strfTime('%m', Date) = strfTime('%m', ?))) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', Date) Order by 2, 3, 4";
            SQLiteStatement compileForinsertSleepMonthlyAverages = sqLiteDatabase.compileStatement(sqlQueryForSleepMonthlyAverageInsert);
            // startDate fills the first pair of placeholders and endDate the second, and the user
            // id goes last.
            compileForinsertSleepMonthlyAverages.bindString(1, startDate);
            compileForinsertSleepMonthlyAverages.bindString(2, startDate);
            compileForinsertSleepMonthlyAverages.bindString(3, endDate);
            compileForinsertSleepMonthlyAverages.bindString(4, endDate);
            compileForinsertSleepMonthlyAverages.bindLong(5, userId);
            compileForinsertSleepMonthlyAverages.executeInsert();

        } catch (Exception e) {
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Recomputes the yearly averages for the years of startDate and endDate by grouping included,
     * non-deleted rows on strfTime('%Y', Date).
     */
    public void insertSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        try {
            String sqlQueryForSleepYearlyAverageInsert = "Insert into SleepYearlyAverages(UserId, Year, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, strfTime('%Y', Date) AS Year, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where strfTime('%Y', Date) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', Date) Order by 2, 3";
            SQLiteStatement compileForinsertSleepYearlyAverages = sqLiteDatabase.compileStatement(sqlQueryForSleepYearlyAverageInsert);
            // Placeholders one and two take the two dates and three takes the user id.
            compileForinsertSleepYearlyAverages.bindString(1, startDate);
            compileForinsertSleepYearlyAverages.bindString(2, endDate);
            compileForinsertSleepYearlyAverages.bindLong(3, userId);
            compileForinsertSleepYearlyAverages.executeInsert();

        } catch (Exception e) {
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes every weekly average of the user; the SELECT only decides whether the DELETE runs.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectSqlQuery = "Select * from SleepWeeklyAverages where UserId = " + userId;
            Cursor sleepWeeklyAverages = sqLiteDatabase.rawQuery(selectSqlQuery, null);
            if (sleepWeeklyAverages.getCount() > 0) {
                // The user id is concatenated into the SQL as an integer.
                String deleteSqlQuery = "Delete from SleepWeeklyAverages where UserId =  " + userId;
                sqLiteDatabase.execSQL(deleteSqlQuery);
            }
            sleepWeeklyAverages.close();

        } catch (Exception e) {
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes every monthly average of the user. The string sent to rawQuery is itself a DELETE
     * statement, and the explicit delete() below runs only if that cursor reports rows.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectSqlQueryForSleepMonthlyAverages = "Delete from SleepMonthlyAverages where UserId = " + userId;
            Cursor sleepMonthlyAveragesCursor = sqLiteDatabase.rawQuery(selectSqlQueryForSleepMonthlyAverages, null);
            if (sleepMonthlyAveragesCursor.getCount() > 0 && sleepMonthlyAveragesCursor != null) {
                String whereClause = "UserId=?";
                // delete() binds the user id as a string parameter.
                sqLiteDatabase.delete("SleepMonthlyAverages", whereClause, new String[]{userId + ""});
            }
            sleepMonthlyAveragesCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes every yearly average of the user, in the same way as the monthly variant: rawQuery
     * receives a DELETE, and the bound delete() runs only when the cursor reports rows.
     */
    public void deleteSleepYearlyAverageOfUser(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectSqlQueryForSleepYearlyAverages = "Delete from SleepYearlyAverages where UserId = " + userId;
            Cursor sleepYearlyAveragesCursor = sqLiteDatabase.rawQuery(selectSqlQueryForSleepYearlyAverages, null);
            if (sleepYearlyAveragesCursor.getCount() > 0 && sleepYearlyAveragesCursor != null) {
                String whereClause = "UserId=?";
                sqLiteDatabase.delete("SleepYearlyAverages", whereClause, new String[]{userId + ""});
            }
            sleepYearlyAveragesCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds the weekly averages over all of the user's included, non-deleted nights, one row
     * per week, with no date restriction.
     */
    public void insertSleepWeeklyAverageOfUser(int userID) {
        SQLiteStatement insertSleepWeeklyAverageStatement;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        
        try {
            // The week layout follows FIRST_DAY_OF_WEEK exactly as in the ranged variant, so the
            // full and partial rebuilds agree on week starts.
            if (Constants.FIRST_DAY_OF_WEEK == 0) // Sunday
                insertSleepWeeklyAverageStatement = database.compileStatement("Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 6') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake ,avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 6', '-6 days') Order by 2,4");
            else
                insertSleepWeeklyAverageStatement = database.compileStatement("Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, date(Date, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 0') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 0', '-6 days') Order by 2,4");
            // The user id is the only parameter of the statement.
            insertSleepWeeklyAverageStatement.bindLong(1, userID);
            insertSleepWeeklyAverageStatement.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds the monthly averages over all of the user's included, non-deleted nights, grouped
     * by year and month.
     */
    public void insertSleepMonthlyAverageOfUser(int userID) {
        SQLiteStatement insertSleepMonthlyAverageStatement;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            insertSleepMonthlyAverageStatement = database.compileStatement("Insert into SleepMonthlyAverages(UserId, Year, Month, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, strfTime('%Y', Date) AS Year, strfTime('%m', Date) AS Month, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', Date) Order by 2, 3, 4");
            insertSleepMonthlyAverageStatement.bindLong(1, userID);
            insertSleepMonthlyAverageStatement.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds the yearly averages over all of the user's included, non-deleted nights, grouped by
     * year.
     */
    public void insertSleepYearlyAverageOfUser(int userID) {
        SQLiteStatement insertSleepYearlyAverageStatement;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            insertSleepYearlyAverageStatement = database.compileStatement("Insert into SleepYearlyAverages(UserId, Year, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, strfTime('%Y', Date) AS Year, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', Date) Order by 2, 3");
            insertSleepYearlyAverageStatement.bindLong(1, userID);
            insertSleepYearlyAverageStatement.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Full rebuild of the averages. All three tables are cleared for the user first and then
     * refilled from SleepMaster. Each step opens and closes its own connection, so the six steps
     * do not run as one transaction.
     */
    public void reCalculateAverages(int userId) {

        deleteSleepWeeklyAverageOfUser(userId);
        deleteSleepMonthlyAverageOfUser(userId);
        deleteSleepYearlyAverageOfUser(userId);

        insertSleepWeeklyAverageOfUser(userId);
        insertSleepMonthlyAverageOfUser(userId);
        insertSleepYearlyAverageOfUser(userId);
    }

    /**
     * Partial rebuild. Each of the two dates selects one week, one month and one year; when both
     * dates fall in the same period, that period is deleted and rebuilt once.
     */
    public void reCalculateAverages(int userId, String OldDate, String NewDate) {

        deleteSleepWeeklyAverageOfUser(userId, OldDate, NewDate);
        deleteSleepMonthlyAverageOfUser(userId, OldDate, NewDate);
        deleteSleepYearlyAverageOfUser(userId, OldDate, NewDate);

        insertSleepWeeklyAverageOfUser(userId, OldDate, NewDate);
        insertSleepMonthlyAverageOfUser(userId, OldDate, NewDate);
        insertSleepYearlyAverageOfUser(userId, OldDate, NewDate);
    }

    /**
     * Returns at most seven nights from SleepMaster, ordered oldest to newest, each with its
     * TotalSleep as the value and its Date. The filter uses Constants.USER_ID, not the userId
     * argument. Rows where either column is null are excluded.
     */
    public ArrayList<GraphData> getSleepData(String userId) {
        ArrayList<GraphData> graphFilteredData = new ArrayList<GraphData>();

        // The filter below is built from this global id.
        int LastSevenMeasurementsUserId = Constants.USER_ID;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String[] columns = {"TotalSleep", "Date"};
        // IsDeleted=0 without ifnull leaves out rows whose flag is NULL, unlike most queries in
        // this class. The user id is concatenated into the SQL.
        String whereClause = "UserId=" + LastSevenMeasurementsUserId + " AND IsDeleted=0 "
                + "AND IncludeInGraph=1 " +
                "AND NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL)";
        // The seven latest rows by Date text, newest first; the loop below walks them backwards.
        Cursor cursor = database.query("SleepMaster", columns, whereClause, null, null, null, columns[1] + " DESC", "7");

        if (cursor.getCount() > 0) {
            // walk from the oldest to the newest of the last seven rows
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {
                GraphData aGraphData = new GraphData();
                // TotalSleep is read as a double into the graph value.
                aGraphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                aGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                graphFilteredData.add(aGraphData);
                cursor.moveToPrevious();
            }
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphFilteredData;
    }

    /**
     * Reads the StartTime of one DeviceClassDurationSettings row and reformats it as a time of
     * day. Returns "00:00:00" when the id has no row.
     */
    public String getDayDurationTime(int DeviceClassDurationSettingId) {
        String time = "00:00:00";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tableName = "DeviceClassDurationSettings";
        String[] columns = {"Duration", "StartTime"};
        // The id is concatenated into the selection as an integer.
        String selection = "DeviceClassDurationSettingId=" + DeviceClassDurationSettingId;
        Cursor cursor = database.query(tableName, columns, selection, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String startTime = cursor.getString(cursor.getColumnIndex(columns[1]));
            Date date = null;
            try {
                // StartTime is expected in the getDfymdthmssDash date-time pattern; a parse
                // failure is logged and date stays null for the formatting call that follows.
                date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(startTime);
            } catch (ParseException e) {
                log.error("getDayDurationTime() - ", e);
            }
            time = Constants.getDateFormatting(date,
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmmss(), false);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return time;
    }

    /**
     * Returns the highest SleepMasterId, deleted rows included. On an empty table max() yields
     * NULL, which getInt reads as 0. The value feeds the record number in newly generated Source
     * strings.
     */
    public int getSleepMeasurementMaxValue() {
        int maxValueOfId = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "select max(SleepMasterId) from SleepMaster";
        try {
            // An aggregate without GROUP BY always returns exactly one row, so moveToFirst finds a
            // row even on an empty table.
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxValueOfId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

            log.error("SleepDataHelper -- getSleepMeasurementMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return maxValueOfId;
    }

    /**
     * Returns the highest SleepDetailId in the same way, 0 for an empty table; insertSleepDetails
     * derives detail Source numbers from it.
     */
    public int getSleepDetailMaxValue() {
        int maxValueOfId = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "select max(SleepDetailId) from SleepDetails";
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxValueOfId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

            log.error("SleepDataHelper -- getSleepDetailMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return maxValueOfId;
    }

    /**
     * Queues a JSON snapshot of one SleepMaster row in SynchronizationQueue under
     * Constants.USER_ID. A guest with cloud mode off returns before the database is opened.
     */
    public void manageHistory(int sleepMasterId) {
        if (!Constants.IS_CLOUD && Constants.IS_GUEST)
            return;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // SELECT * puts every column of the row into the JSON, as stored by the insert or update
        // that ran just before this call.
        String queryForSleepMeasurements = "Select * from SleepMaster Where SleepMasterId=" + sleepMasterId;
        Cursor cursor = database.rawQuery(queryForSleepMeasurements, null);
        String columns = CommonDataHelper.getJSONString(context, cursor);
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("TableName", "SleepMaster");
        contentValues.put("RecordData", columns);
        // The queue row holds the user, the source table name and the serialized record.
        database.insert("SynchronizationQueue", null, contentValues);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reads the GoalSleep setting of Constants.USER_ID from ASSettings. Returns 0 when the user
     * has no settings row; with several rows, the first one read wins.
     */
    public int getGoalSleep() {
        int goalSleep = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tableName = "ASSettings";
        String[] columns = {"GoalSleep"};
        String selection = "UserId=?";
        String[] selectionArgs = {String.valueOf(Constants.USER_ID)};
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            goalSleep = cursor.getInt(cursor.getColumnIndex(columns[0]));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return goalSleep;
    }

    /**
     * Inserts a link between a sleep entry and a medication into MeasurementMedicationRef using
     * the caller's values. Returns the new id, -1 when insert rejects the row, or 0 on an
     * exception. No sync entry is queued here; manageMedicationRefHistory does that for a given
     * link id.
     */
    public int insertMedicationRefRecord(com.obbetia.connect.healthmanager.core.json.Medication objMedicine) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int insertedId = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("UserId",objMedicine.getUserId());
            values.put("Dose",objMedicine.getDose());
            values.put("DoseUnit",objMedicine.getDoseUnit());
            values.put("HowOftenTaken",objMedicine.getHowOftenTaken());
            values.put("CreatedDate",objMedicine.getCreatedDate());
            values.put("GlobalTime",objMedicine.getGlobalTime());
            values.put("Revision",objMedicine.getRevision());
            values.put("Source",objMedicine.getSource());
            // SleepMasterId ties the link to its sleep entry; deleteMedicationRef and the
            // medication lookups below select by this column.
            values.put("SleepMasterId",objMedicine.getSleepMasterId());
            values.put("MedicationId",objMedicine.getMedicationId());
            insertedId = (int) database.insert("MeasurementMedicationRef",null,values);
        }catch (Exception ex){
            log.error("insertMedicationRefRecord() - "+ex);
        }finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return insertedId;
    }

    /**
     * Soft-deletes every medication link of one sleep entry. Unless the user is a guest with cloud
     * mode off, each stamped link is then queued as JSON extended with the Source of its sleep
     * entry and of its medication. Nothing happens when the entry has no live link.
     */
    public void deleteMedicationRef(int id) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String source = "";
        String tableName = "MeasurementMedicationRef";
        String[] columns = {"MeasurementMedicationId", "Source"};
        String selection = "SleepMasterId=? AND IsDeleted=0";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, null);
        // Only the first live link's Source is read. Its part from "MMR" onward becomes the
        // UpdatedSource of every link of the entry. A Source without "MMR" makes indexOf return -1
        // and substring throw, and the exception reaches the caller because this method has no try
        // block.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            source = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();
            ContentValues values = new ContentValues();
            Date currentDate = new Date();
            String dateTime = Constants.getDateFormatting(currentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalTime = Constants.getDateFormatting(currentDate,com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),true);
            String source1 = (new StringBuilder(Constants.APP_TYPE_AND_VERSION)).append(Constants.APP_DEVICE_ID).append(source.substring(source.indexOf("MMR"), source.length())).toString();
            values.put("IsDeleted", Boolean.valueOf(true));
            values.put("UpdatedDate", dateTime);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", source1);
            // The WHERE has no IsDeleted condition, so links deleted earlier are also stamped with
            // the new UpdatedSource and GlobalTime and are therefore queued again below.
            database.update("MeasurementMedicationRef", values, (new StringBuilder("SleepMasterId=")).append(id).toString(), null);
            if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
                tableName = "MeasurementMedicationRef";
                columns = (new String[]{"MeasurementMedicationId"});
                selection = "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?";
                String[] selectionArgs1 = {source1, globalTime};
                // Rows are found by the UpdatedSource and GlobalTime just written, which selects
                // the links stamped by this call.
                cursor = database.query(tableName, columns, selection, selectionArgs1, null, null, null);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String queryForMedicationRef = (new StringBuilder("Select * from MeasurementMedicationRef Where MeasurementMedicationId=")).append(cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"))).toString();
                    Cursor medicationRefCursor = database.rawQuery(queryForMedicationRef, null);
                    // Every "MeasurementID" in the JSON text is replaced by "BPMeasurementId"
                    // through a regex replace.
                    String recordData = CommonDataHelper.getJSONString(context,medicationRefCursor).replaceAll("MeasurementID","BPMeasurementId");
                    medicationRefCursor.moveToFirst();
                    int medicationId = medicationRefCursor.getInt(medicationRefCursor.getColumnIndex("MedicationId"));
                    String querySleep = (new StringBuilder("Select Source from SleepMaster Where SleepMasterId=")).append(medicationRefCursor.getInt(medicationRefCursor.getColumnIndex("SleepMasterId"))).toString();
                    medicationRefCursor.close();
                    Cursor sleepCursor = database.rawQuery(querySleep,null);
                    sleepCursor.moveToFirst();
                    // append the sources of the linked sleep record and medication to the JSON record
                    recordData = (recordData.substring(0, recordData.length() - 1)) + ",";
                    recordData = recordData + "\\\"SleepMasterRecordSource\\\":\\\"" + sleepCursor.getString(sleepCursor.getColumnIndex("Source")) + "\\\"}";
                    // The medication's Source is read whether or not the medication is deleted.
                    String queryMedication = "Select Source from Medication Where MedicationId="+medicationId;
                    sleepCursor.close();
                    Cursor medicationCursor = database.rawQuery(queryMedication,null);
                    medicationCursor.moveToFirst();
                    // The same splice appends MedicationRecordSource, so the queued record ends
                    // with both added keys.
                    recordData = (recordData.substring(0, recordData.length() - 1)) + ",";
                    recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + medicationCursor.getString(medicationCursor.getColumnIndex("Source")) + "\\\"}";
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("UserId", Constants.USER_ID);
                    contentValues.put("TableName", "MeasurementMedicationRef");
                    contentValues.put("RecordData", recordData);
                    // One queue row is written per stamped link.
                    database.insert("SynchronizationQueue", null, contentValues);
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the non-deleted medications linked to a sleep entry through non-deleted
     * MeasurementMedicationRef rows. The SELECT * join covers both tables, and Source exists in
     * both, so which table's Source is read depends on the cursor's column-name lookup.
     */
    public ArrayList<Medication> getMedicationName(int sleepMasterId) {
        ArrayList<Medication> medicationArrayList = new ArrayList<>();
        // The entry id is concatenated into the SQL as an integer.
        String medicationQuery = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + sleepMasterId;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(medicationQuery, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Medication medication = new Medication();
                    medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                    // Dose and Strength are read as doubles, the units and the text fields as
                    // strings.
                    medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                    medication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                    medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                    medication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                    medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                    medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                    medication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                    medication.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    medicationArrayList.add(medication);
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationArrayList;
    }
	

	/**
	 * Method to manage MeasurementMedicationRef history data in SynchronizationQueue table
	 * 
	 * @param measurementMedicationId
	 */
	public void manageMedicationRefHistory(int measurementMedicationId) {
		// Same guest-without-cloud exit as manageHistory; otherwise the link is always queued.
		if (!Constants.IS_CLOUD && Constants.IS_GUEST)
			return;

		SQLiteDatabase mDatabase = DatabaseManager.getInstance()
				.openDatabase();

		// Reads the link row whose JSON is queued; the id is concatenated into the SQL.
		Cursor medicationReferenceForSync = mDatabase
				.rawQuery(
						"Select * from MeasurementMedicationRef Where MeasurementMedicationId="
								+ measurementMedicationId, null);

		String txtJsonMedicationRef = CommonDataHelper.getJSONString(
				context, medicationReferenceForSync);
		// The key rename matches the one in deleteMedicationRef, so both paths queue the same
		// shape of record.
		txtJsonMedicationRef = txtJsonMedicationRef.replaceAll(
				"MeasurementID",
				"BPMeasurementId");

		// moveToFirst requires the link row to exist; without it the following getInt calls throw,
		// and the exception reaches the caller.
		medicationReferenceForSync.moveToFirst();
		int medicationId = medicationReferenceForSync
				.getInt(medicationReferenceForSync
						.getColumnIndex("MedicationId"));

		String queryForSleepSource = "Select Source from SleepMaster Where SleepMasterId="
				+ medicationReferenceForSync.getInt(medicationReferenceForSync
						.getColumnIndex("SleepMasterId"));

		medicationReferenceForSync.close();

		Cursor sleepSource = mDatabase.rawQuery(queryForSleepSource, null);

		sleepSource.moveToFirst();

		// Removes the closing brace and adds a comma so the sleep entry's Source can be appended
		// and the object closed again.
		txtJsonMedicationRef = txtJsonMedicationRef.substring(0,
				txtJsonMedicationRef.length() - 1) + ",";
		txtJsonMedicationRef += "\\\"SleepMasterRecordSource\\\":\\\""
				+ sleepSource.getString(sleepSource
						.getColumnIndex("Source"))
				+ "\\\"}";

		String queryForMedicationSource = "Select Source from Medication Where MedicationId=" + medicationId;

		sleepSource.close();
		Cursor medicationSource = mDatabase.rawQuery(
				queryForMedicationSource, null);
		medicationSource.moveToFirst();

		// The second splice adds the medication's Source the same way, leaving the record closed
		// by a single brace.
		txtJsonMedicationRef = txtJsonMedicationRef.substring(0,
				txtJsonMedicationRef.length() - 1) + ",";
		txtJsonMedicationRef += "\\\"MedicationRecordSource\\\":\\\""
				+ medicationSource
						.getString(medicationSource
								.getColumnIndex("Source"))
				+ "\\\"}";

		ContentValues sleepMedicationHistoryValues = new ContentValues();
		sleepMedicationHistoryValues.put(
				"UserId",
				Integer.valueOf(Constants.USER_ID));
		sleepMedicationHistoryValues.put(
				"TableName",
				"MeasurementMedicationRef");
		sleepMedicationHistoryValues.put(
				"RecordData",
				txtJsonMedicationRef);

		mDatabase.insert("SynchronizationQueue", null,
				sleepMedicationHistoryValues);

		medicationSource.close();
		
		DatabaseManager.getInstance().closeDatabase();
	}


	/**
	 * Method to select SleepEntry initial values data for graph by UserId
	 * 
	 * @param userId
	 * @param timeModeViewId
	 * @param viewTypeID2
	 */
	public void selectSleepInitialValuesByUserId(int userId, int timeModeViewId, int viewTypeID2) {
		// Computes, for the chosen view, the earliest date and the overall maximum and minimum of
		// DeepSleep, LightSleep and Awake, and stores them in referenceDate, maxValue and minValue
		// instead of returning them.
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String strQuery = null;
			String minDate = "";
			String sqlQuery = "";

			// 0 and -1 read the single entries, 1 the weekly, 2 the monthly and 3 the yearly averages
			if (timeModeViewId == 0
					|| timeModeViewId == -1) {
				// For single entries the earliest day comes from SleepMaster, and deleted rows are
				// excluded; the average tables are queried without a delete filter.
				minDate = "date(Min(Date))";
				sqlQuery = " where UserId = ? AND ifnull(IsDeleted,0) = 0 Group By UserId having Date is not null";
			} else {
				sqlQuery = " where UserId = ? Group By UserId having Date is not null";
			}
			// Table and date expression are chosen in sequence: any id other than 1 first picks
			// SleepMaster, then 2 or 3 override it. Only -1 to 3 produce a valid statement; any
			// other id leaves minDate empty, and the SQL error is logged with the fields
			// unchanged.
			if (timeModeViewId == 1) {
				strQuery = "SleepWeeklyAverages";
				minDate = "Min(WeekStartDate)";
			} else {
				strQuery = "SleepMaster";
			}
			if (timeModeViewId == 2) {
				strQuery = "SleepMonthlyAverages";
				// substr('00' || Month, -2, 2) pads the month to two digits: 3 becomes "003",
				// whose last two characters give "03", and the expression yields the first day of
				// that month.
				minDate = "Min(date(Year || '-' || substr('00' || Month, -2, 2) || '-01'))";
			}
			if (timeModeViewId == 3) {
				strQuery = "SleepYearlyAverages";
				// A yearly row is dated January 1 of its year.
				minDate = "Min(date(YEAR || '-01-01'))";
			}
			if (timeModeViewId != 0
					&& timeModeViewId != -1) {
				sqlQuery = " where UserId = ? Group By UserId having Date is not null";
			}

			// The inner Max and Min are aggregates over all rows and the outer ones are SQLite's
			// multi-argument scalars, so the result is the largest and smallest value across the
			// three columns. Grouping by UserId gives at most one row, and the HAVING drops it
			// when no date exists.
			Cursor sleepdata = mDatabase.rawQuery("Select "
					+ minDate
					+ " AS Date, "
					+ "Max(Max(DeepSleep), Max(LightSleep), Max(Awake)) MaxValue, "
					+ "Min(Min(DeepSleep), Min(LightSleep), Min(Awake)) MinValue From " + strQuery + sqlQuery,
					new String[] { String.valueOf(userId) });

			if (sleepdata != null && sleepdata.getCount() > 0) {
				while (sleepdata.moveToNext()) {
					// Values are read by position through the column names. getInt truncates
					// averages, so 412.7 becomes 412 in maxValue.
					referenceDate = sleepdata.getString(sleepdata
							.getColumnIndex(sleepdata.getColumnName(0)));
					maxValue = sleepdata.getInt(sleepdata
							.getColumnIndex(sleepdata.getColumnName(1)));
					minValue = sleepdata.getInt(sleepdata
							.getColumnIndex(sleepdata.getColumnName(2)));
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectSleepInitialValuesByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Method to select SleepEntry measurements data for portrait graph by UserId
	 * 
	 * @param int userId
	 * @return ArrayList<SleepMeasurements>
	 */
	public ArrayList<SleepMeasurements> selectSleepMeasurementsForPortraitGraphByUserId(int userId) {
		// Stays null only if an exception occurs before the list is created.
		ArrayList<SleepMeasurements> snedataArray = null;
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = {
					"Date",
					"DeepSleep",
					"LightSleep",
					"Awake"
			};
			String whereClause = "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0";
			// Takes the seven newest graph-visible, non-deleted entries of Constants.USER_ID by
			// day. Walking from the last row back to the first returns them oldest first, with
			// only Date and the three phase values filled in.
			Cursor sleepdata = mDatabase.query("SleepMaster", columns, whereClause,
					new String[]{String.valueOf(Constants.USER_ID)}, null, null, "date(Date) DESC", "7");

			snedataArray = new ArrayList<SleepMeasurements>();
			if (sleepdata != null) {
				if (sleepdata.getCount() > 0) {
					sleepdata.moveToLast();
					while (!sleepdata.isBeforeFirst()) {
						SleepMeasurements sleepEntryMeasurements = new SleepMeasurements();

						sleepEntryMeasurements.setDate(sleepdata.getString(sleepdata.getColumnIndex(columns[0])));
						sleepEntryMeasurements.setDeepSleep(sleepdata.getInt(sleepdata.getColumnIndex(columns[1])));
						sleepEntryMeasurements.setLightSleep(sleepdata.getInt(sleepdata.getColumnIndex(columns[2])));
						sleepEntryMeasurements.setAwake(sleepdata.getInt(sleepdata.getColumnIndex(columns[3])));

						snedataArray.add(sleepEntryMeasurements);

						sleepdata.moveToPrevious();
					}
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectSleepMeasurementsForPortraitGraphByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return snedataArray;
	}

	/**
	 * Method to select SleepEntry measurements data for landscape graph by UserId
	 * 
	 * @param int userId
	 * @return ArrayList<SleepAverage>
	 */
	public ArrayList<SleepAverage> selectSleepMeasurementsForLandscapeGraphByUserId(int userId,
																				   int timeModeViewId, int viewTypeID2,
																				   Date selectedDate) {

		// Returns rows of the table chosen by timeModeViewId, each with its period date, its
		// distance from selectedDate in days, weeks, months or years, and the three phase values,
		// newest first. For ids outside -1 to 3 no table is chosen, the query throws, and null is
		// returned.
		ArrayList<SleepAverage> snedataArray = null;
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String strQuery = null;
			String[] columns = new String[0];
			String whereClause = "";
			String dateWhereClause = "";
			// This local shadows the referenceDate field, so the field is not changed here. Its
			// text is embedded directly in the column expressions.
			String referenceDate = Constants.getDateFormatting(
					selectedDate,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(),
					false);

			if (timeModeViewId == 0
					|| timeModeViewId == -1) {
				strQuery = "SleepMaster";
				columns = new String[] {
						"date(Date)",
						"(strfTime('%s',date(Date)) - strfTime('%s','"+referenceDate+"'))/(24*60*60) Datediff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};
				// date('now', 'start of year', '-3 year') is January 1 three years before the
				// current year, so up to four calendar years of data are returned.
				dateWhereClause = " AND Date >= (SELECT date('now', 'start of year', '-3 year'))";

				// Only the single-entry view filters on IsDeleted; none of the views filters on
				// IncludeInGraph.
				whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0";
			}

			if (timeModeViewId == 1) {
				strQuery = "SleepWeeklyAverages";
				columns = new String[] {
						"date(WeekStartDate) as Date",
						"(strfTime('%s',WeekStartDate) - strfTime('%s','"+referenceDate+"'))/(7*24*60*60) Datediff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};
				dateWhereClause = " AND WeekStartDate >= (SELECT date('now', 'start of year', '-3 year'))";

				whereClause = "UserId=?";
			}
			if (timeModeViewId == 2) {
				strQuery = "SleepMonthlyAverages";
				columns = new String[] {
						"date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date",
						"((Year * 12) + Month) - (strftime( '%Y', '"+referenceDate+"') * 12 + strftime('%m','"+referenceDate+"')) DateDiff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};
				dateWhereClause = " AND date(Year || '-' || substr('00' || Month, -2, 2) || '-01') >= (SELECT date('now', 'start of year', '-3 year'))";
				whereClause = "UserId=?";
			}
			if (timeModeViewId == 3) {
				strQuery = "SleepYearlyAverages";
				columns = new String[] {
						"date(YEAR || '-01-01') as Date",
						"Year - strfTime('%Y','"+referenceDate+"') Datediff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};

				dateWhereClause = " AND date(YEAR || '-01-01') >= (SELECT date('now', 'start of year', '-3 year'))";
				whereClause = "UserId=?";
			}
			// The three-year lower bound is added after the table-specific filter.
			whereClause += dateWhereClause;

			// Every variant orders by date(Date): SleepMaster has a Date column, and the average
			// queries alias their first column as Date.
			Cursor sleepdata = mDatabase.query(strQuery, columns, whereClause,
					new String[] { String.valueOf(userId) }, null, null, "date(Date) DESC");

			snedataArray = new ArrayList<SleepAverage>();
			if (sleepdata != null) {
				if (sleepdata.getCount() > 0) {
					while (sleepdata.moveToNext()) {
						SleepAverage sleepAverage = new SleepAverage();
						// Columns are read by position because the computed expressions have no
						// stable names.
						sleepAverage.setDate(sleepdata.getString(0));
						sleepAverage.setDiffFromStartDate(sleepdata.getInt(1));
						sleepAverage.setDeepSleep(sleepdata.getInt(2));
						sleepAverage.setLightSleep(sleepdata.getInt(3));
						sleepAverage.setAwake(sleepdata.getInt(4));

						snedataArray.add(sleepAverage);
					}
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectSleepMeasurementsForLandscapeGraphByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return snedataArray;
	}

	/**
	 * Method to return the number of measurements to transfer, based on the date of the last transferred measurement
	 * 
	 * @param userId
	 * @param deepSleepValue value returned when no such measurement exists
	 * @return
	 */
	public int selectLastSleepMeasurementsFordataTransferByUserId(int userId,
			int deepSleepValue) {
		// If nothing qualifies, or the query fails, the deepSleepValue argument is returned
		// unchanged.
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "Date" };
			// Only entries that are shown in the graph, not deleted, have a positive DeviceId and
			// were not added manually count; the newest of them by day is used.
			final String whereClause = "UserId=? AND ifNull(IncludeInGraph,0)" +
					" = 1 AND ifnull(IsDeleted,0) = 0" +
					" AND DeviceId > 0" +
					" AND ifnull(IsAddedManually,0) = 0";
			Cursor sleepdata = mDatabase.query("SleepMaster", columns, whereClause,
					new String[]{String.valueOf(userId)}, null, null, "date(Date) DESC", "1");

			// Midnight today in local time. Milliseconds are not cleared, so the value keeps the
			// current millisecond part.
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTime(new Date());
			tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tempCalendar.set(Calendar.MINUTE, 0);
			tempCalendar.set(Calendar.SECOND, 0);

			if (sleepdata != null && sleepdata.getCount() > 0) {
				if (sleepdata.moveToFirst()) {
					SleepMeasurements sleepEntryMeasurements = new SleepMeasurements();
					
					sleepEntryMeasurements.setDate(sleepdata.getString(sleepdata.getColumnIndex(columns[0])));

					// The result is (days since that entry + 1) × 144, with 2 × 144 = 288 when the
					// entry is from today. Example: 3 days gives 4 × 144 = 576, and 1 day also
					// gives 288.
					int daysInPeriod = GraphUtilities.getDaysBetweenTwoDates(
							Constants.getDateStringToDateFormationParse(sleepEntryMeasurements.getDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),
							tempCalendar.getTime());
					// 144 measurements per day
					if (daysInPeriod == 0)
						deepSleepValue = (daysInPeriod+2) * 144;
					else
						deepSleepValue = (daysInPeriod+1) * 144;

				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectLastSleepMeasurementsFordataTransferByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}  
		return deepSleepValue;
	}
	
	/**
	 * Method to return the number of measurements to transfer for Historical record data transfer,
	 * based on the date of the last transferred measurement
	 * 
	 * @param userId
	 * @param deepSleepValue value returned when no such measurement exists
	 * @return
	 */
	public int selectHCLastSleepMeasurementsFordataTransferByUserId(int userId,
			int deepSleepValue) {
		// As above, the deepSleepValue argument is returned unchanged when no row qualifies or the
		// query fails.
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "Date" };
			// AND binds tighter than OR inside the parentheses, so a row qualifies if it is not
			// deleted and either (shown in the graph, DeviceId 5 and not manual) or flagged as
			// partially transferred, whatever its graph flag or device.
			final String whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0 AND (ifNull(IncludeInGraph,0)" +
					" = 1" +
					" AND DeviceId = 5" +
					" AND ifnull(IsAddedManually,0) = 0" +
					" OR ifnull(IsPartiallyTransferData,0) = 1)";
			Cursor sleepdata = mDatabase.query("SleepMaster", columns, whereClause,
					new String[]{String.valueOf(userId)}, null, null, "date(Date) DESC", "1");

			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTime(new Date());
			tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tempCalendar.set(Calendar.MINUTE, 0);
			tempCalendar.set(Calendar.SECOND, 0);

			if (sleepdata != null && sleepdata.getCount() > 0) {
				if (sleepdata.moveToFirst()) {
					SleepMeasurements sleepEntryMeasurements = new SleepMeasurements();
					
					sleepEntryMeasurements.setDate(sleepdata.getString(sleepdata.getColumnIndex(columns[0])));

					// The same day count and formula as the previous method, applied to the newest
					// qualifying entry.
					int daysInPeriod = GraphUtilities.getDaysBetweenTwoDates(
							Constants.getDateStringToDateFormationParse(sleepEntryMeasurements.getDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),
							tempCalendar.getTime());
					// 144 measurements per day
					if (daysInPeriod == 0)
						deepSleepValue = (daysInPeriod+2) * 144;
					else
						deepSleepValue = (daysInPeriod+1) * 144;
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectHCLastSleepMeasurementsFordataTransferByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return deepSleepValue;
	}

	/**
	 * Method to get SleepEntry last measurements by UserId
	 *
	 * @param int userId
	 * @return ArrayList<SleepMeasurements>
	 */
	public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserId(int userId) {
		// Stays null when no entry matches or the query fails; otherwise it holds at most two
		// entries.
		ArrayList<SleepMeasurements> sleepMeasurementsArrayList = null;
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor cursor = null;
			Calendar calendarTemp = Calendar.getInstance();
			calendarTemp.setTime(new Date());
			// On a lenient Calendar, setting HOUR_OF_DAY to -24 rolls back one whole day. With
			// minutes and seconds zeroed, the cutoff is yesterday at 00:00:00.
			calendarTemp.set(Calendar.HOUR_OF_DAY, -24);
			calendarTemp.set(Calendar.MINUTE, 0);
			calendarTemp.set(Calendar.SECOND, 0);
			String strCreatedDateTime = Constants.getDateFormatting(
					calendarTemp.getTime(),
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			
			// The user id and the cutoff are formatted straight into the SQL. date() on both sides
			// compares whole days, so every entry from yesterday onward qualifies, and at most two
			// come back, newest first.
			String query = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select * From SleepMaster"
							+ " where UserId = %d"
							+ " And ifNull(IsDeleted, 0) = 0"
							+ " And date(Date) >= date("
							+ "'%s') order by Date desc limit 2",
					new Object[] { userId,
							strCreatedDateTime });
			
			// These names are used only for getColumnIndex lookups on the SELECT * result.
			String[] columns = new String[] {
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
					"UpdatedSource"
			};

			cursor = mDatabase.rawQuery(query, null);

			if (cursor != null && cursor.getCount() > 0) {
				sleepMeasurementsArrayList = new ArrayList<>();
				while (cursor.moveToNext()) {
					SleepMeasurements sleepMeasurements = new SleepMeasurements();
					
					sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
					sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
					sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));

					sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
					sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
					sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));

					sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
					sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
					sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
					// The ternaries produce the same result as a plain == 1 comparison.
					sleepMeasurements.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(columns[9])) == 1) ? true : false);

					sleepMeasurements.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(columns[10])) == 1) ? true : false);
					sleepMeasurements.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(columns[11])) == 1) ? true : false);
					sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));

					if (cursor.getString(cursor.getColumnIndex(columns[13])) != null)
						sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));

					if (cursor.getString(cursor.getColumnIndex(columns[14])) != null)
						sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));

					sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));

					if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
						sleepMeasurements.setDeletedDate(cursor.getString(cursor
								.getColumnIndex(columns[16])));
					}

					sleepMeasurements.setIsDeleted((cursor.getInt(cursor.getColumnIndex(columns[17])) == 1) ? true : false);

					if (cursor.getString(cursor.getColumnIndex(columns[18])) != null)
						sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));

					sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

					if (cursor.getString(cursor.getColumnIndex(columns[20])) != null)
						sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));

					sleepMeasurementsArrayList.add(sleepMeasurements);
				}
			}
			cursor.close();
		} catch (Exception e) {
			log.error("selectLastSleepMeasurementForOverviewByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return sleepMeasurementsArrayList;
	}


    public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserIdForHC(int pId) {
        ArrayList<SleepMeasurements> SleepMeasurementValueList = null;
        // The method returns null when today has no entry.
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();

        try {
            String columnNames[] = {"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment",
                    "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Formatted with the full date-time pattern, but only the day part matters because the
            // query compares date(...) on both sides.
            String nowDate = Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            // limit 1 means at most one of today's non-deleted entries for pId is returned; with
            // several, which one is not defined.
            String sqlstmt = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From SleepMaster where " + "UserId = %d And " +
                            "ifNull(IsDeleted, 0) = 0 And date(Date) == date('%s') limit 1",
                    pId, nowDate);
            Cursor cursorSleepValues = sqldb.rawQuery(sqlstmt, null);
            if (cursorSleepValues != null)
                if (cursorSleepValues.getCount() > 0) {
                    SleepMeasurementValueList = new ArrayList<SleepMeasurements>();
                    while (cursorSleepValues.moveToNext()) {
                        SleepMeasurements components = new SleepMeasurements();

                        components.setSleepMasterId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[0])));
                        components.setUserId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[1])));
                        components.setDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[2])));
                        components.setTotalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[3])));
                        components.setDeepSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[4])));
                        components.setLightSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[5])));
                        components.setAwake(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[6])));
                        components.setGoalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[7])));
                        components.setComment(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[8])));
                        components.setIncludeInGraph(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[9])) == 1);
                        components.setIsAddedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[10])) == 1);
                        components.setIsUpdatedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[11])) == 1);
                        components.setDeviceId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[12])));

                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])) != null)
                            components.setCreatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])) != null)
                            components.setUpdatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])));
                        components.setRevision(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[15])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])) != null)
                            components.setDeletedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])));
                        components.setIsDeleted(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[17])) == 1);
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])) != null)
                            components.setGlobalTime(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])));
                        components.setSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[19])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])) != null)
                            components.setUpdatedSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])));
                        SleepMeasurementValueList.add(components);
                    }
                }
            cursorSleepValues.close();
        } catch (Exception e) {
            log.error("selectLastSleepMeasurementForOverviewByUserIdForHC() - " + e);
        } finally {
            if (sqldb != null && sqldb.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurementValueList;
    }

    /**
     * Delegates with an empty cutoff, which the overload treats like null and therefore applies no
     * date bound.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListByMeasurementDate(int sleepMasterId, int limit) {
        return getSleepMeasurmentListByMeasurementDate(sleepMasterId, "", limit);
    }

    /**
     * Lists up to limit non-deleted entries of Constants.USER_ID, leaving out sleepMasterId,
     * newest Date first. When now is given, only entries whose Date text is at or before it are
     * included. Each item carries a millisecond timestamp parsed from its Date.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListByMeasurementDate(int sleepMasterId, String now, int limit) {
        ArrayList<SleepMeasurements> SleepMeasurementValueList = new ArrayList<SleepMeasurements>();
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();
        try {
            String columnNames[] = {"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment",
                    "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};
            String selection = "";
            String[] selectionArgs = null;
            // TextUtils.isEmpty already treats null as empty, so both checks select the unbounded
            // query.
            boolean nowIsNull = (now == null || TextUtils.isEmpty(now));
            if (!nowIsNull) {
                // the date is bound as an argument instead of being concatenated into the SQL
                selection = "UserId = " + Constants.USER_ID + " AND SleepMasterId != "
                        + sleepMasterId + " AND ifnull(IsDeleted,0) = 0 AND Date <= ?";
                selectionArgs = new String[]{now};
            } else {
                selection = "UserId = " + Constants.USER_ID + " AND SleepMasterId != "
                        + sleepMasterId + " AND ifnull(IsDeleted,0) = 0";
            }
            // The limit is passed as text; SQLite treats a negative LIMIT as no limit, while 0
            // returns no rows.
            Cursor cursorSleepValues = sqldb.query("SleepMaster", columnNames, selection, selectionArgs, null, null, "Date DESC", String.valueOf(limit));
            if (cursorSleepValues != null)
                if (cursorSleepValues.getCount() > 0) {
                    while (cursorSleepValues.moveToNext()) {
                        SleepMeasurements components = new SleepMeasurements();

                        components.setSleepMasterId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[0])));
                        components.setUserId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[1])));
                        components.setDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[2])));
                        // Parsed with the date-time pattern. An exception here ends the loop
                        // through the catch, and the entries gathered so far are still returned.
                        Date d = Constants.getDateStringToDateFormationParse(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[2]))
                                , com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                        components.setMeasurementTimeStamp(d.getTime());
                        components.setTotalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[3])));
                        components.setDeepSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[4])));
                        components.setLightSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[5])));
                        components.setAwake(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[6])));
                        components.setGoalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[7])));
                        components.setComment(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[8])));
                        components.setIncludeInGraph(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[9])) == 1);
                        components.setIsAddedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[10])) == 1);
                        components.setIsUpdatedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[11])) == 1);
                        components.setDeviceId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[12])));

                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])) != null)
                            components.setCreatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])) != null)
                            components.setUpdatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])));
                        components.setRevision(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[15])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])) != null)
                            components.setDeletedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])));
                        components.setIsDeleted(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[17])) == 1);
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])) != null)
                            components.setGlobalTime(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])));
                        components.setSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[19])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])) != null)
                            components.setUpdatedSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])));
                        SleepMeasurementValueList.add(components);
                    }
                }
            cursorSleepValues.close();
        } catch (Exception e) {
            log.error("getSleepMeasurmentListByMeasurementDate() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurementValueList;
    }


    /**
     * Counts the non-deleted entries of Constants.USER_ID and returns 0 on error. The COUNT is
     * aliased so it can be read by the name "count".
     */
    public int getMeasurementsCount() {
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            String sql = "SELECT COUNT(*) as count FROM SleepMaster WHERE " +
                    "UserId = ? " +
                    "AND " +
                    "ifnull(IsDeleted,0) = 0";
            Cursor c = sqldb.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)});
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    count = c.getInt(c.getColumnIndex("count"));
                }
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            log.error("getMeasurementsCount() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return count;
    }

    /**
     * Returns the newest Date text of the current user, or "" when none exists. IsDeleted = 0
     * without ifnull leaves out rows whose flag is NULL.
     */
    public String getLastSleepMeasurementTimestamp() {
        String timestamp = "";
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();

        try {
            String columnName[] = {"Date"};
            // "Date DESC" with limit 1 picks the largest Date string, which is the newest entry as
            // long as every Date uses the same sortable pattern.
            Cursor c = sqldb.query("SleepMaster", columnName, "UserId= ? AND IsDeleted = 0", new String[]{String.valueOf(Constants.USER_ID)}, null, null, "Date DESC", "1");
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    timestamp = c.getString(c.getColumnIndex(columnName[0]));
                }
            }
            if (c != null)
                c.close();

        } catch (Exception e) {
            log.error("getLastSleepMeasurementTimestamp() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();

        }
        return timestamp;
    }

    /**
     * Returns one non-deleted entry of the current user by id, including its partial-transfer flag
     * and a timestamp parsed from Date. Returns null when the id is missing, belongs to another
     * user or is deleted.
     */
    public SleepMeasurements getSleepMeasurementBySleepMasterId(int sleepMasterId) {
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements components = null;

        try {
            String[] columnName = {"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake",
                    "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource",
                    "IsPartiallyTransferData"};

            Cursor cursor = sqldb.query("SleepMaster", columnName, "SleepMasterId=? AND UserId = ? AND IsDeleted = ?",
                    new String[]{String.valueOf(sleepMasterId), String.valueOf(Constants.USER_ID), String.valueOf(0)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // The object is created before the Date parse, so a parse failure leaves it partly
                // filled, and that partial object is returned instead of null.
                components = new SleepMeasurements();

                components.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columnName[0])));
                components.setUserId(cursor.getInt(cursor.getColumnIndex(columnName[1])));
                components.setDate(cursor.getString(cursor.getColumnIndex(columnName[2])));

                // Parses Date with the date-time pattern into epoch milliseconds for the
                // timestamp.
                Date d = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(cursor.getString(cursor.getColumnIndex(columnName[2])));
                components.setMeasurementTimeStamp(d.getTime());
                components.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columnName[3])));
                components.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columnName[4])));
                components.setLightSleep(cursor.getInt(cursor.getColumnIndex(columnName[5])));
                components.setAwake(cursor.getInt(cursor.getColumnIndex(columnName[6])));
                components.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columnName[7])));
                components.setComment(cursor.getString(cursor.getColumnIndex(columnName[8])));
                components.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columnName[9])) == 1);
                components.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columnName[10])) == 1);
                components.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columnName[11])) == 1);
                components.setDeviceId(cursor.getInt(cursor.getColumnIndex(columnName[12])));

                if (cursor.getString(cursor.getColumnIndex(columnName[13])) != null)
                    components.setCreatedDate(cursor.getString(cursor.getColumnIndex(columnName[13])));
                if (cursor.getString(cursor.getColumnIndex(columnName[14])) != null)
                    components.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columnName[14])));
                components.setRevision(cursor.getInt(cursor.getColumnIndex(columnName[15])));
                if (cursor.getString(cursor.getColumnIndex(columnName[16])) != null)
                    components.setDeletedDate(cursor.getString(cursor.getColumnIndex(columnName[16])));
                components.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columnName[17])) == 1);
                if (cursor.getString(cursor.getColumnIndex(columnName[18])) != null)
                    components.setGlobalTime(cursor.getString(cursor.getColumnIndex(columnName[18])));
                components.setSource(cursor.getString(cursor.getColumnIndex(columnName[19])));
                if (cursor.getString(cursor.getColumnIndex(columnName[20])) != null)
                    components.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columnName[20])));
                components.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columnName[21])) == 1);
            }
        } catch (Exception e) {
            log.error("getSleepMeasurementBySleepMasterId() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return components;
    }

    /**
     * Returns one item per non-deleted SleepMaster row of the user from January 1 ten years back
     * onward, holding that row's period: its own Date for "Day", its Sunday-to-Saturday week
     * bounds for "Week", month and year for "MONTH", or year for "Year". There is no GROUP BY, so
     * several entries in one period give repeated items.
     */
    public ArrayList<SleepAverage> getSleepGraphHeaderRanges(int userId, String period) {
        ArrayList<SleepAverage> categoryList = new ArrayList<>();
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();

        String categoryTableName = "";
        String categoryColumns[] = null;
        String orderby = "";

        try {
            // period must be one of the four exact strings; any other value leaves the columns
            // null and the table name empty, the query fails, and the empty list is returned after
            // logging.
            if (period.equals("Day")) {
                categoryColumns = new String[]{"Date", "date(Date)"};
                categoryTableName = "SleepMaster";
                orderby = "Date";
            } else if (period.equals("Week")) { // Start Of Week
                // The week always ends on Saturday here ('weekday 6'), independently of
                // FIRST_DAY_OF_WEEK.
                categoryColumns = new String[]{"date(Date, 'start of day', 'weekday 6', '-6 days')", "date(Date, 'start of day', 'weekday 6')",
                        "date(Date, 'start of day', 'weekday 6', '-6 days') as Date"};
                categoryTableName = "SleepMaster";
                orderby = "date(Date, 'start of day', 'weekday 6', '-6 days')";
            } else if (period.equals("MONTH")) {
                categoryColumns = new String[]{"strfTime('%m', Date)", "strfTime('%Y', Date)",
                        "date(strfTime('%Y', Date) || '-' || substr('00' || strfTime('%m', Date), -2, 2) || '-01') AS Date"};
                categoryTableName = "SleepMaster";
                orderby = "Date";
            } else if (period.equals("Year")) {
                categoryColumns = new String[]{"strfTime('%Y', Date)", "date(strfTime('%Y', Date) || '-01-01') as Date"};
                categoryTableName = "SleepMaster";
                orderby = "strfTime('%Y', Date)";
            }

            // The user id is concatenated into the SQL; IsDeleted=0 without ifnull leaves out NULL
            // flags.
            Cursor categorycursor = sqldb.query(categoryTableName, categoryColumns, "UserId=" + userId + " AND IsDeleted=0 AND Date >= (SELECT date('now', 'start of year', '-10 year'))", null, null, null, orderby);

            if (categorycursor.getCount() > 0) {
                categorycursor.moveToFirst();
                while (!categorycursor.isAfterLast()) {
                    SleepAverage components = new SleepAverage();
                    if (period.equals("Day")) {
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex(categoryColumns[0])));
                    } else if (period.equals("Week")) {
                        // Week items take their date from the aliased "Date" column, which holds
                        // the week start.
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex("Date")));
                        components.setWeekStartDate(categorycursor.getString(categorycursor.getColumnIndex(categoryColumns[0])));
                        components.setWeekEndDate(categorycursor.getString(categorycursor.getColumnIndex(categoryColumns[1])));
                    } else if (period.equals("MONTH")) {
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex("Date")));
                        // strfTime('%m') returns text such as "03"; getInt reads it as 3.
                        components.setMonth(categorycursor.getInt(categorycursor.getColumnIndex(categoryColumns[0])));
                        components.setYear(categorycursor.getInt(categorycursor.getColumnIndex(categoryColumns[1])));
                    } else if (period.equals("Year")) {
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex("Date")));
                        components.setYear(categorycursor.getInt(categorycursor.getColumnIndex(categoryColumns[0])));
                    }
                    categoryList.add(components);
                    categorycursor.moveToNext();
                }
            }
            categorycursor.close();
        } catch (Exception e) {
            log.error("getSleepGraphHeaderRanges() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return categoryList;
    }

    /**
     * This method is responsible to return list of sleep measurements dates
     */
    public ArrayList<String> getSleepDates(int UserId) {
        // Returns distinct Date values cut to their first ten characters, oldest first. DISTINCT
        // applies before the cut, so two entries on one day with different times give that day
        // twice.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<String> dates = new ArrayList<>();
        try {
            String query = "Select DISTINCT Date from SleepMaster where UserId = " + UserId
                    + " and IsDeleted=0 order by Date";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // substring(0, 10) keeps the day part of a date-time text.
                    String gd = cursor.getString(cursor.getColumnIndex("Date")).substring(0,10);
                    dates.add(gd);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("getSleepDates() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return dates;
    }


    public ArrayList<GraphData> getSleepTimelineHeaderRangesByUserId(int UserId) {
        // Lists the id and Date of every non-deleted entry of the user in ascending Date text
        // order; the user id is concatenated into the selection.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<GraphData> records = new ArrayList<>();
        try {
            String[] columns={"SleepMasterId","Date"};
            Cursor cursor = db.query("SleepMaster", columns,
                    "UserId=" + UserId + " AND IsDeleted = 0", null, null, null, "Date");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GraphData graphData = new GraphData();
                    graphData.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    records.add(graphData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("getSleepTimelineHeaderRanges() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return records;
    }

    public ArrayList<SleepAverage> getSleepHourlyGraphData(int UserId, String mDate) {
        // Resets the shared maxValue field before the query.
        maxValue = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray responseArray = new JSONArray();
        JSONArray beedsActiveArray = new JSONArray();
        JSONArray beedsWeakactiveArray = new JSONArray();
        JSONArray wakeupArray = new JSONArray();
        ArrayList<SleepAverage> records = new ArrayList<>();
        HashMap<String,Object> map=new HashMap<>();
        try {
            // mDate is parsed with the day pattern and reformatted as a date-time before being
            // embedded, and strftime('%Y-%m-%d') on both sides reduces the comparison to the day.
            // DateTimeMills is the detail time in epoch seconds times 1000, and grouping by it
            // keeps one row per second; SQLite fills the other columns from one of the grouped
            // rows.
            String query="select sm.SleepMasterId, strftime('%Y-%m-%d',sm.Date ) as Date"
                    +", sm.DeepSleep, sm.LightSleep, sm.Awake, sm.IsAddedManually"
                    +", sd.SleepMode, sd.ByteValue, sd.Datetime, strftime ('%s', sd."
                    +"Datetime)*1000 as DateTimeMills,sm.GoalSleep"+
                    " from sleepMaster sm" +
                    " join sleepDetails sd on sd.sleepMasterid = sm.sleepMasterid and ifnull(sd.IsDeleted,0)=0"+
                    " where sm.UserId="+UserId+" AND ifnull(sm.IsDeleted,0)=0 AND strftime('%Y-%m-%d',sm."+
                    "date ) = strftime('%Y-%m-%d','" +
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()
                            .format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(mDate))+"') "+
                    "Group by DateTimeMills"+
                    " Order By DateTimeMills asc ";
            // Table names are written in lower case here; they still match because SQLite
            // identifiers are case-insensitive.
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null){
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        SleepAverage sleepData=new SleepAverage();
                        sleepData.setDatetime(cursor.getString(cursor.getColumnIndex("Datetime")));
                        // Each item repeats its master's totals, goal and manual flag next to the
                        // sample's mode, byte value and time.
                        sleepData.setSleepMode(cursor.getInt(cursor.getColumnIndex("SleepMode")));
                        sleepData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        sleepData.setByteValue(cursor.getInt(cursor.getColumnIndex("ByteValue")));
                        sleepData.setDeepSleep(cursor.getInt(cursor.getColumnIndex("DeepSleep")));
                        sleepData.setLightSleep(cursor.getInt(cursor.getColumnIndex("LightSleep")));
                        sleepData.setAwake(cursor.getInt(cursor.getColumnIndex("Awake")));
                        sleepData.setIsManualRecord(cursor.getInt(cursor.getColumnIndex("IsAddedManually"))==1);
                        sleepData.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex("GoalSleep")));
                        records.add(sleepData);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error("getSleepHourlyGraphData() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return records;
    }

    //This method is responsible for gettings sleep values according to the startDate and endDate of a desired frame(day, week, month or a year)
    //Vars:
    //tFrame - a time interval (Day, Week, MONTH or Year)
    //interval - grouping of the values within the frame
    //startDate - the most ancient date in an interval
    //endDate - the latest date in an interval
    public ArrayList<SleepAverage> getChartGraphData(String tFrame, int interval, String startDate, String endDate) {
        // The outer try passes any Throwable, checked ones included, through rethrow$ so it can
        // leave the method without a throws clause. The inner try logs ordinary exceptions and
        // returns the list gathered so far.
        try {
            ArrayList<SleepAverage> dataRanges = new ArrayList<SleepAverage>();
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String[] columns = null;
            String WHERE = "";
            String[] whereArgs = null;
            String tableName = "";
            String groupBy = "";
            try {
                //If a time frame is Day, Week or Month
                if (tFrame.equals("Day") || tFrame.equals("Week") || tFrame.equals("MONTH")) {
                    // For Day, Week and MONTH the rows are individual entries of the range:
                    // columns[3] is the raw Date and columns[4] its day part.
                    columns = new String[]{"DeepSleep", "LightSleep", "Awake", "Date", "date(Date)", "GoalSleep"};
                    // Both bounds are inclusive text comparisons. An endDate without a time part
                    // stops at that day's midnight, because "YYYY-MM-DD 22:00:00" sorts after
                    // "YYYY-MM-DD".
                    WHERE = "UserId=" + Constants.USER_ID + " AND IsDeleted=0 " +
                            "AND Date >= ? AND Date <= ?";
                    whereArgs = new String[]{startDate, endDate};
                    tableName = "SleepMaster";
                } else {
                    //If a time frame is a Year reformat startDate and endDate and group the values by year and month
                    if (tFrame.equals("Year")) {
                        // For Year both bounds are parsed and reformatted to the day pattern
                        // before use, so any time part in them is dropped.
                        startDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(startDate), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(),false);
                        endDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(endDate), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(),false);

                        // Year rows are monthly averages: columns[3] is the year, columns[4] the
                        // two-digit month, columns[5] the first day of that month aliased Date,
                        // and columns[6] the average goal.
                        columns = new String[]{"avg(DeepSleep)", "avg(LightSleep)", "avg(Awake)", "strfTime('%Y', Date)", "strfTime('%m', Date)", "date(strfTime('%Y', Date) || '-' || substr('00' || strfTime('%m', Date), -2, 2) || '-01') AS Date","avg(GoalSleep)"};
                        // The bounds are embedded in double quotes, which SQLite reads as string
                        // literals when no column has that name.
                        WHERE = "UserId=" + Constants.USER_ID + " AND IsDeleted=0 " +
                                "AND Date >= \"" + startDate + "\" AND Date <= \"" + endDate + "\"";
                        groupBy = "strfTime('%Y-%m', Date)";
                        tableName = "SleepMaster";
                    }
                }
                // By default rows are sorted on the fourth column, newest first.
                String sortOrder = columns[3] + " DESC";
                // Interval 2, or Year with interval 2 or -1, sorts on the fourth and fifth
                // columns, both descending; for Year that is year then month.
                if(interval == 2 || (tFrame.equals("Year") && (interval == 2 || interval == -1))) {
                    sortOrder = columns[3] + " DESC, " + columns[4] + " DESC";
                }
                Cursor cursor;
                // Only the Year query uses GROUP BY, and its bounds are inline, so it takes no
                // bound arguments.
                if(tFrame.equals("Year")) {
                     cursor = db.query(tableName, columns,
                            WHERE, null, groupBy, null,sortOrder);
                }
                else{
                     cursor = db.query(tableName, columns,
                            WHERE, whereArgs, null, null,sortOrder);
                }
                //If Cursor's size greater then 0
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        SleepAverage week = new SleepAverage();
                        if (tFrame.equals("Day") || tFrame.equals("Week") || tFrame.equals("MONTH")) {
                            if (interval == 3) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[4])));
                            } else if (interval == 2) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setMonth(cursor.getInt(cursor.getColumnIndex(columns[4])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[5])));
                            } else {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setDate(cursor.getString(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[5])));
                            }
                        }else if (tFrame.equals("Year")) {//if Year
                            if (interval == 3) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[6])));
                            } else if (interval == 2 || interval == -1) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                // The month text "03" parses to 3.
                                week.setMonth(Integer.parseInt(cursor.getString(cursor.getColumnIndex(columns[4]))));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[6])));
                            } else {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                // This case reads the aliased "Date" column, the first day of the
                                // month.
                                week.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[6])));
                            }
                        }
                        dataRanges.add(week);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                log.error("getChartGraphData() - " + e);
            } finally {
                if (db != null && db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
            return dataRanges;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Counts the current user's non-deleted entries whose Date text lies between the two bounds,
     * both inclusive; returns 0 on error.
     */
    public int countSleepMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            Cursor cur = db.query("SleepMaster", new String[]{"COUNT(*) as count"},
                    "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 " + "AND Date >= ? AND Date <= ?",
                    new String[]{startDate, endDate},
                    null,
                    null,
                    null,
                    null);
            if(cur != null &&  cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    // The aggregate is aliased so it can be read through the name "count".
                    count = cur.getInt(cur.getColumnIndex("count"));
                }
            }
            cur.close();
        } catch (Exception e) {
            log.error("countSleepMeasurementsFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return count;
    }

    /**
     * Lists the current user's measurements within the inclusive bounds, newest first, at most limit of them
     * (all when limit is not positive).
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListFromStartDateToEndDate(String startDate, String endDate, int limit) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurementList = new ArrayList<SleepMeasurements>();
        try {

            String[] columns={"SleepMasterId","Date","TotalSleep","DeepSleep","LightSleep","Awake","GoalSleep","Comment","IncludeInGraph","IsAddedManually","IsPartiallyTransferData"};
            Cursor cur = db.query("SleepMaster", columns,
                    "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 " +
                            "AND Date >= ? AND Date <= ?",
                    new String[]{startDate, endDate},
                    null,
                    null,
                    "Date DESC", limit > 0 ? String.valueOf(limit) : null);
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    SleepMeasurements graphData = new SleepMeasurements();
                    graphData.setSleepMasterId(cur.getInt(cur.getColumnIndex(columns[0])));
                    graphData.setDate(cur.getString(cur.getColumnIndex(columns[1])));
                    // The timestamp comes from parsing Date with the date-time pattern. A failure
                    // ends the loop through the catch, and the entries gathered so far are
                    // returned.
                    graphData.setMeasurementTimeStamp(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(cur.getString(cur.getColumnIndex(columns[1]))).getTime());
                    graphData.setTotalSleep(cur.getInt(cur.getColumnIndex(columns[2])));
                    graphData.setDeepSleep(cur.getInt(cur.getColumnIndex(columns[3])));
                    graphData.setLightSleep(cur.getInt(cur.getColumnIndex(columns[4])));
                    graphData.setAwake(cur.getInt(cur.getColumnIndex(columns[5])));
                    graphData.setGoalSleep(cur.getInt(cur.getColumnIndex(columns[6])));
                    graphData.setComment(cur.getString(cur.getColumnIndex(columns[7])));
                    graphData.setIncludeInGraph(cur.getInt(cur.getColumnIndex(columns[8])) == 1);
                    graphData.setIsAddedManually(cur.getInt(cur.getColumnIndex(columns[9])) == 1);
                    graphData.setIsPartiallyTransferData(cur.getInt(cur.getColumnIndex(columns[10])) == 1);
                    sleepMeasurementList.add(graphData);
                }
            }
            cur.close();
        } catch (Exception e) {
            log.error("getSleepMeasurmentListFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementList;
    }


    public ArrayList<SleepMeasurements> SelectSleepMeasurementsByDate(String strSelectedDate, int UserId) {
        // Falls back to the current time if the parse fails; in that case strSelectedDate is left
        // unchanged and used as given.
        Date parsed = new Date();
        try {
            // The input must be a full date-time string; only its day part is kept for the LIKE
            // prefix.
            parsed = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strSelectedDate);
            Log.e("parsedDate", "parsedDate : " + parsed.toString());
            strSelectedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(parsed);
            Log.e("parsedDate", "parsedDate : " + strSelectedDate);
        } catch (ParseException e) {
            log.error(TAG + "SelectSleepMeasurementsByDate" + e);
        }
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepList = null;
        try {

            String[] columns = new String[]{
                    "SleepMasterId", "UserId", "Date",
                    "TotalSleep", "DeepSleep", "LightSleep",
                    "Awake", "GoalSleep", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                    "IsDeleted", "GlobalTime", "Source", "UpdatedSource"
            };
            //Sorted By Date Descending
            Cursor cursor = database.rawQuery("Select * From SleepMaster where UserId = " + UserId + " and Date LIKE ? and ifnull(IsDeleted,0) = 0 Order By date(Date) desc, SleepMasterId desc", new String[]{strSelectedDate + "%"});
            sleepList = new ArrayList<SleepMeasurements>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // sqlite does not have a 'boolean' datatype, so we store them
                    // as integer and convert them as boolean while reading.
                    SleepMeasurements measurementsMaster = new SleepMeasurements();
                    measurementsMaster.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    measurementsMaster.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    measurementsMaster.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    measurementsMaster.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    measurementsMaster.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    measurementsMaster.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    measurementsMaster.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    measurementsMaster.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    measurementsMaster.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    measurementsMaster.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    measurementsMaster.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    measurementsMaster.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    measurementsMaster.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        measurementsMaster.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        measurementsMaster.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    measurementsMaster.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                        measurementsMaster.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    measurementsMaster.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);

                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        measurementsMaster.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    measurementsMaster.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {
                        measurementsMaster.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    sleepList.add(measurementsMaster);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return sleepList;
    }


    /**
     * Get Sleep Measurement records for given date range
     */
    public ArrayList<SleepMeasurements> getSleepMeasurementData(String EndDate, String StartDate) {
        // Returns non-deleted entries whose Date text lies between StartDate and EndDate
        // inclusive, taking the end argument first. No user filter is applied, so entries of every
        // user in the table are included.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepList = null;
        try {

            // columns to read
            String[] columns = new String[]{
                    "SleepMasterId", "UserId", "Date",
                    "TotalSleep", "DeepSleep", "LightSleep",
                    "Awake", "GoalSleep", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                    "IsDeleted", "GlobalTime", "Source", "UpdatedSource"
            };
            Cursor cursor = database.rawQuery("Select * From SleepMaster" +
                    " WHERE ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?", new String[]{String.valueOf(StartDate), String.valueOf(EndDate)});

            sleepList = new ArrayList<SleepMeasurements>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // sqlite does not have a 'boolean' datatype, so we store them
                    // as integer and convert them as boolean while reading.
                    SleepMeasurements measurementsMaster = new SleepMeasurements();
                    measurementsMaster.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    measurementsMaster.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    measurementsMaster.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    measurementsMaster.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    measurementsMaster.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    measurementsMaster.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    measurementsMaster.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    measurementsMaster.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    measurementsMaster.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    measurementsMaster.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    measurementsMaster.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    measurementsMaster.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    measurementsMaster.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        measurementsMaster.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        measurementsMaster.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    measurementsMaster.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                        measurementsMaster.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    measurementsMaster.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);

                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        measurementsMaster.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    measurementsMaster.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {
                        measurementsMaster.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    sleepList.add(measurementsMaster);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return sleepList;
    }

    /**
     * Get distinct sleep dates for Diary
     */
    public ArrayList<String> getSleepDatesForDiary(int UserId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Returns the distinct full Date strings of the user's non-deleted entries, in no
        // specified order; the id is embedded as a quoted string.
        Cursor cursor = database.rawQuery("SELECT DISTINCT Date FROM SleepMaster where UserId = '" + UserId + "'" + " and ifnull(IsDeleted,0) = 0", null);
        ArrayList<String> dateList = new ArrayList<>();
        String date;
        // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
        // least one row exists.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                date = cursor.getString(0);
                dateList.add(date);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return dateList;
    }

    public ArrayList<Medication> getMedicationData(int sleepMasterId) {
        ArrayList<Medication> medicationList = new ArrayList<Medication>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Same join and mapping as getMedicationName; Source again exists in both tables.
        Cursor cursor = database.rawQuery("Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + sleepMasterId, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Medication medication = new Medication();
                    medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                    medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                    medication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                    medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                    medication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                    medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                    medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                    medication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                    medication.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    medicationList.add(medication);
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return medicationList;
    }

    /**
     * Static: counts the current user's non-deleted entries between the two Date bounds, both
     * inclusive, by loading the matching rows and taking the cursor's row count.
     */
    public static int getSleepCount(String strStartDate, String strEndDate) {
        String selectQuery = "SELECT  * FROM SleepMaster WHERE UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(strStartDate), String.valueOf(strEndDate)});
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Returns entries of Constants.USER_ID with Date between the bounds inclusive, newest day
     * first, then higher ids first. The list is empty when none match, and null only if the query
     * throws.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserIdDate(int UserId, String strStartDate, String strEndDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepList = null;
        try {

            String selection = "UserId=? AND ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?";
            // Every bound passes through String.valueOf, so a null bound becomes the text "null".
            String[] args = new String[]{String.valueOf(Constants.USER_ID), String.valueOf(strStartDate), String.valueOf(strEndDate)};
            // columns to read
            String[] columns = new String[]{
                    "SleepMasterId", "UserId", "Date",
                    "TotalSleep", "DeepSleep", "LightSleep",
                    "Awake", "GoalSleep", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                    "IsDeleted", "GlobalTime", "Source", "UpdatedSource"
            };

            Cursor cursor = database.query("SleepMaster", columns, selection, args, null, null, "date(Date) DESC, SleepMasterId DESC");
            sleepList = new ArrayList<SleepMeasurements>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // sqlite does not have a 'boolean' datatype, so we store them
                    // as integer and convert them as boolean while reading.
                    SleepMeasurements measurementsMaster = new SleepMeasurements();
                    measurementsMaster.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    measurementsMaster.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    measurementsMaster.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    measurementsMaster.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    measurementsMaster.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    measurementsMaster.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    measurementsMaster.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    measurementsMaster.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    measurementsMaster.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    measurementsMaster.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    measurementsMaster.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    measurementsMaster.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    measurementsMaster.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));

                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        measurementsMaster.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        measurementsMaster.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    measurementsMaster.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                        measurementsMaster.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    measurementsMaster.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);

                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        measurementsMaster.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    measurementsMaster.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {
                        measurementsMaster.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    sleepList.add(measurementsMaster);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
        }

        return sleepList;
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic rethrow: the unchecked cast to T lets the caller's compiler infer an unchecked
        // type, so any Throwable, checked ones included, is thrown unchanged without a throws
        // clause. The RuntimeException return type exists only so callers can write "throw
        // rethrow$(thrown)".
        throw (T) thrown;
    }
}
