package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper
{
    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);

    /**
     * Returns all live, partially transferred sleep records of one user, each with its detail rows
     * attached. Despite the name, the argument is a user id, not a measurement id. Errors are
     * logged and whatever was collected so far is returned.
     */
    public ArrayList<SleepMeasurements> selectPartiallySleepMeasurementByMeasurementId(int userId)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        ArrayList<SleepMeasurements> arrayList = new ArrayList<SleepMeasurements>();
        try
        {
            String[] whereArgs = new String[]{String.valueOf(userId)};
            String[] columns = new String[]{"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake",
                    "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
                    "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted",
                    "GlobalTime", "Source", "UpdatedSource", "IsPartiallyTransferData"};
            // Rows marked deleted or with a NULL IsDeleted flag are treated alike by ifnull: NULL
            // counts as not deleted, and a NULL IsPartiallyTransferData counts as not partial, so
            // only rows flagged exactly 1 are returned.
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
                    // Boolean columns are stored as integers; only the value 1 maps to true, so 2
                    // or NULL read as false.
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    // Optional text columns are copied only when non-NULL so the model keeps its
                    // own default instead of being overwritten with null.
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
                    sleepMeasurements.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1);
                    // Each row triggers one more query on SleepDetails, which opens and closes the
                    // database again inside this loop; this relies on DatabaseManager counting
                    // nested opens so the outer cursor stays usable.
                    sleepMeasurements.getSleepDetails().addAll(selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId()));
                    arrayList.add(sleepMeasurements);
                }
            }
            // The cursor is closed only on the normal path; if a getter throws, the catch logs and
            // the cursor is left open. An empty result still returns the empty list created above.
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
     * Counts live rows with the same user and date. Any value above 0 makes insertSleepMeasurement
     * skip the insert, so at most one live record per user per day is kept by this path. A failed
     * query returns 0, which allows the insert.
     */
    private int checkForDuplicateByUserId(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        Cursor cursor;
        try
        {
            String[] whereArgs = new String[]{String.valueOf(measurements.getUserId()), measurements.getDate()};
            String[] columns = new String[]{"count(*)"};
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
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
     * Looks up the GlobalTime of the first row with this Source, deleted or not. Returns null both
     * when no row matches and when the matching row has a NULL GlobalTime, so callers cannot tell
     * the two apart.
     */
    public String checkMeasurementAlreadyExists(String source)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        String globalTime = null;
        Cursor cursor;
        try
        {
            String[] whereArgs = new String[]{source};
            cursor = sQLiteDB.query("SleepMaster", new String[]{"GlobalTime"},"Source = ?", whereArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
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
     * Looks for a live row on the same date for Constants.USER_ID, not for the user stored in the
     * argument. When nothing matches, the returned object is a fresh SleepMeasurements with
     * default fields rather than null, so callers must test its id.
     */
    public SleepMeasurements checkDuplicateForInsertWhileSync(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements SleepMeasurements = new SleepMeasurements();
        Cursor cursor;
        try
        {
            String[] whereArgs = new String[]{String.valueOf(Constants.USER_ID), measurements.getDate()};
            String[] columns = new String[]{"SleepMasterId", "GlobalTime", "Source"};
            cursor = sQLiteDB.query("SleepMaster", columns, "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0", whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                // With several matches only the first row, in unspecified order, is used.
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
     * Like checkDuplicateForInsertWhileSync, but ignores rows from the same Source, so a record
     * does not count as a duplicate of itself during an update. A NULL Source in either the row or
     * the argument makes the <> test false, and such rows are never matched.
     */
    public SleepMeasurements checkDuplicateForUpdateWhileSync(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements SleepMeasurements = new SleepMeasurements();
        Cursor cursor;
        try
        {
            String[] whereArgs = new String[]{String.valueOf(Constants.USER_ID), measurements.getDate(), measurements.getSource()};
            String[] columns = new String[]{"SleepMasterId", "GlobalTime"};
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
     * Counts other live rows on the same user and date, excluding the row being edited by its
     * SleepMasterId; a result above 0 means the edit would create a second record for that day.
     */
    public int checkDuplicateForUpdate(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        Cursor cursor;
        try
        {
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
     * Returns all detail rows of one master record ordered by Datetime, including rows flagged
     * deleted. An unknown id yields an empty list, never null.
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
            // Datetime is ordered as stored, so the sort is chronological only if the stored text
            // format sorts lexically.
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
                    // Unlike the master table, any positive IsDeleted value counts as deleted
                    // here.
                    SleepDetails.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[10])) > 0);
                    arrayList.add(SleepDetails);
                }
                // The cursor is closed only when it returned rows; an empty cursor is not closed
                // on this path.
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
     * Returns the live detail row with this id, or null when it does not exist, is deleted, or the
     * query fails.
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
     * Inserts a new master row unless a live row for the same user and date already exists.
     * Returns the new row id, 0 when skipped as a duplicate or on error, and -1 if SQLite rejects
     * the insert.
     */
    public int insertSleepMeasurement(SleepMeasurements measurements)
    {
        SQLiteDatabase sQLiteDB = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        try
        {
            // The duplicate check opens and closes the database itself while this method still
            // holds it open, so it depends on DatabaseManager keeping the connection alive until
            // the outer close.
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
                // ContentValues stores Java booleans; SQLite keeps them as 1 and 0, matching the
                // == 1 checks used when reading.
                contentValues.put("IncludeInGraph", measurements.isIncludeInGraph());
                contentValues.put("IsAddedManually", measurements.isIsAddedManually());
                contentValues.put("IsUpdatedManually", measurements.isIsUpdatedManually());
                contentValues.put("DeviceId", measurements.getDeviceId());
                contentValues.put("CreatedDate", measurements.getCreatedDate());
                contentValues.put("IsDeleted", measurements.isIsDeleted());
                contentValues.put("GlobalTime", measurements.getGlobalTime());
                contentValues.put("Source", measurements.getSource());
               // The row id is a long; the cast to int wraps above Integer.MAX_VALUE, for example
               // 2147483648 becomes -2147483648.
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


}
