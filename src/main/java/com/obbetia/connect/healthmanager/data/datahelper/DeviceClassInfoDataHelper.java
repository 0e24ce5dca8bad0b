/*
 * Stores DeviceClassInfo records in a SQLCipher database and reads localized help text back out of
 * it. processDeviceClassInfoList checks each record's Id against the DeviceClassInfo table, then
 * sends existing ids to the update path and new ones to the insert path. Every method opens the
 * database through the DatabaseManager singleton and closes it again in its own finally block, so
 * calls need no set order. Exceptions inside each operation are caught and logged rather than
 * passed to the caller. The read methods return the Info of the newest non-deleted row whose
 * Culture matches Constants.LANGUAGE, ignoring case, or an empty string when there is none.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.DeviceClassInfo;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceClassInfoDataHelper {

    /**
     * Tag for the android Log.e calls; the slf4j logger below is a separate sink, and most catch
     * blocks write to both.
     */
    private static final String TAG   = DeviceClassInfo.class.getSimpleName();
    private final Logger        log   = LoggerFactory.getLogger(CommonDataHelper.class);
    private Context             mContext;

    public DeviceClassInfoDataHelper(Context context) {
        mContext = context;
    }


    /**
     * Each record is checked separately, with one database open and close per lookup. Inserts then
     * run before updates. Existence is checked against the database only, not against earlier
     * entries in the same list, so two new records with one Id both go to the insert list.
     */
    public void processDeviceClassInfoList(ArrayList<DeviceClassInfo> DeviceClassInfoList) {
        ArrayList<DeviceClassInfo>
                insertDeviceClassInfoList = new ArrayList<>();
        ArrayList<DeviceClassInfo>
                updateDeviceClassInfoList = new ArrayList<>();

        for (DeviceClassInfo DeviceClassInfo : DeviceClassInfoList) {
            // A count of 0 means insert and anything higher means update. For example, Id 7
            // already stored gives a count of 1, so the record is updated. A failed lookup also
            // returns 0, so that record goes to the insert path.
            if (checkDeviceClassInfoAlreadyExists(DeviceClassInfo.getId()) > 0) {
                updateDeviceClassInfoList.add(DeviceClassInfo);
            } else {
                insertDeviceClassInfoList.add(DeviceClassInfo);
            }
        }

        // Each helper opens and closes its own database session, so an error in the inserts does
        // not stop the updates from running.
        insertDeviceClassInfo(insertDeviceClassInfoList);
        updateDeviceClassInfo(updateDeviceClassInfoList);

        // Empties the caller's list in place, so after this call the caller holds no records. Pass
        // a copy if the records are still needed.
        DeviceClassInfoList.clear();

        insertDeviceClassInfoList.clear();
        updateDeviceClassInfoList.clear();
    }

    /**
     * Writes one row per record, with all twelve columns including the Id. No transaction wraps
     * the loop, so an exception partway through leaves the earlier rows written and skips the
     * rest.
     */
    private void insertDeviceClassInfo(ArrayList<DeviceClassInfo> DeviceClassInfoList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (DeviceClassInfo DeviceClassInfo : DeviceClassInfoList) {
                ContentValues values = new ContentValues();

                values.put("Id", DeviceClassInfo.getId());
                values.put("Info", DeviceClassInfo.getInfo());
                values.put("Culture", DeviceClassInfo.getCulture());
                values.put("Type", DeviceClassInfo.getType());
                values.put("CreatedDate", DeviceClassInfo.getCreatedDate());
                values.put("CreatedBy", DeviceClassInfo.getCreatedBy());
                values.put("UpdatedDate", DeviceClassInfo.getUpdatedDate());
                values.put("UpdatedBy", DeviceClassInfo.getUpdatedBy());
                values.put("DeletedDate", DeviceClassInfo.getDeletedDate());
                values.put("DeletedBy", DeviceClassInfo.getDeletedBy());
                // The read methods select rows whose IsDeleted equals "0", so only records stored
                // with this flag false show up there.
                values.put("IsDeleted", DeviceClassInfo.isIsDeleted());
                values.put("Revision", DeviceClassInfo.getRevision());

                db.insert("DeviceClassInfo", null, values);
            }
        } catch (Exception exception) {
            Log.e(TAG, "insertDeviceClassInfo() - " + exception);
            log.error("insertDeviceClassInfo() - " + exception);
        } finally {
            // Balances the openDatabase call at the top of the method, whether the loop finished
            // or threw.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Sets every column except Id, which serves only as the match key. A record whose Id no longer
     * has a row changes nothing.
     */
    private void updateDeviceClassInfo(ArrayList<DeviceClassInfo> DeviceClassInfoList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (DeviceClassInfo DeviceClassInfo : DeviceClassInfoList) {
                ContentValues values = new ContentValues();

                values.put("Info",
                        DeviceClassInfo.getInfo());
                values.put("Culture",
                        DeviceClassInfo.getCulture());
                values.put("Type",
                        DeviceClassInfo.getType());
                values.put("CreatedDate",
                        DeviceClassInfo.getCreatedDate());
                values.put("CreatedBy",
                        DeviceClassInfo.getCreatedBy());
                values.put("UpdatedDate",
                        DeviceClassInfo.getUpdatedDate());
                values.put("UpdatedBy",
                        DeviceClassInfo.getUpdatedBy());
                values.put("DeletedDate",
                        DeviceClassInfo.getDeletedDate());
                values.put("DeletedBy",
                        DeviceClassInfo.getDeletedBy());
                values.put("IsDeleted",
                        DeviceClassInfo.isIsDeleted());
                values.put("Revision",
                        DeviceClassInfo.getRevision());

                // The Id is bound as a string argument rather than joined into the SQL text.
                db.update("DeviceClassInfo",
                        values,
                        "Id=?",
                        new String[] { String.valueOf(DeviceClassInfo.getId()) });
            }
        } catch (Exception exception) {
            Log.e(TAG, "updateDeviceClassInfo() - " + exception);
            log.error("updateDeviceClassInfo() - " + exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Returns how many rows have this Id: 0 when there is no match, and also 0 when the query
     * throws, because count keeps its initial value.
     */
    private int checkDeviceClassInfoAlreadyExists(int DeviceClassInfoId) {
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] args = { String.valueOf(DeviceClassInfoId) };
            String[] columns = { "COUNT(*)" };
            
            Cursor cursor = db.query("DeviceClassInfo",
                    columns,
                    "Id=?",
                    args,
                    null, null, null);

            if (cursor != null) {
                // A COUNT(*) query yields one row, and the column is looked up by the same
                // expression text it was selected with.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(cursor.getColumnIndex(columns[0]));
                }
            }

            cursor.close();
        } catch (Exception exception) {
            log.error("checkDeviceClassInfoAlreadyExists() - " + exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return count;
    }


    /**
     * The limit of "1" means the loop adds at most one value. The result is therefore the Info of
     * the newest matching ScaleInfo row, or "" when no row matches or the query fails.
     */
    public String getScaleInfo() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sHelpText = "";
        try {
            // Both sides are lowercased, so a LANGUAGE of "EN" matches a stored Culture of "en".
            // Soft-deleted rows, with IsDeleted other than 0, are excluded.
            String selection = "Lower(Culture)=? AND IsDeleted=?";
            String[] selectionArgs = {
                    Constants.LANGUAGE.toLowerCase(),
                    String.valueOf(0)
            };
            // Together with the limit, this descending order picks the row that sorts last by
            // CreatedDate.
            String sortOrder = "CreatedDate DESC";
            
            Cursor cursor = db.query(
                    "ScaleInfo",
                    new String[] { "Info" },
                    selection,
                    selectionArgs,
                    null, null, sortOrder, "1");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String sInfo = cursor.getString(cursor.getColumnIndex("Info"));
                        // getString returns null for a null Info, and string concatenation then
                        // adds the text "null".
                        sHelpText += sInfo;
                        cursor.moveToNext();
                    }
                }
            }

            cursor.close();
        } catch (Exception exception) {
            log.error("getScaleInfo() - " + exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sHelpText;
    }

    /**
     * Same lookup as getScaleInfo, run against the BPInfo table.
     */
    public String getBloodpressureInfo() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sBPHelpText = "";
        try {
            String selection = "Lower(Culture)=? AND IsDeleted=?";
            String[] selectionArgs = {
                    Constants.LANGUAGE.toLowerCase(),
                    String.valueOf(0)
            };
            String sortOrder = "CreatedDate DESC";
            
            Cursor cursor = db.query(
                    "BPInfo",
                    new String[] { "Info" },
                    selection,
                    selectionArgs,
                    null, null, sortOrder, "1");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String sInfo = cursor.getString(cursor.getColumnIndex("Info"));
                        sBPHelpText += sInfo;
                        cursor.moveToNext();
                    }
                }
            }

            cursor.close();
        } catch (Exception exception) {
            Log.e(TAG, "getBloodpressureInfo() - " + exception);
            log.error("getBloodpressureInfo() - " + exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sBPHelpText;
    }

    /**
     * Same lookup as getScaleInfo, run against the GlucoseInfo table.
     */
    public String getGlucoseInfo() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sGlucoseHelpText = "";
        try {
            String selection = "Lower(Culture)=? AND IsDeleted=?";
            String[] selectionArgs = {
                    Constants.LANGUAGE.toLowerCase(),
                    String.valueOf(0)
            };
            String sortOrder = "CreatedDate DESC";
            
            Cursor cursor = db.query(
                    "GlucoseInfo",
                    new String[] { "Info" },
                    selection,
                    selectionArgs,
                    null, null, sortOrder, "1");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String sGlucoseInfo = cursor.getString(cursor.getColumnIndex("Info"));
                        sGlucoseHelpText += sGlucoseInfo;
                        cursor.moveToNext();
                    }
                }
            }

            cursor.close();
        } catch (Exception exception) {
            Log.e(TAG, "getGlucoseInfo() - " + exception);
            log.error("getGlucoseInfo() - " + exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sGlucoseHelpText;
    }

    /**
     * Like the other readers, but against DeviceClassInfo rows, with an extra filter on Type.
     */
    public String getDeviceClassInfo(String type) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sGlucoseHelpText = "";
        try {
            // Type is compared exactly, without lowercasing, unlike Culture.
            String selection = "Lower(Culture)=? AND IsDeleted=? AND Type = ?";
            String[] selectionArgs = {
                    Constants.LANGUAGE.toLowerCase(),
                    String.valueOf(0),
                    type
            };
            String sortOrder = "CreatedDate DESC";

            Cursor cursor = db.query(
                    "DeviceClassInfo",
                    new String[] { "Info" },
                    selection,
                    selectionArgs,
                    null, null, sortOrder, "1");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String sGlucoseInfo = cursor.getString(cursor.getColumnIndex("Info"));
                        sGlucoseHelpText += sGlucoseInfo;
                        cursor.moveToNext();
                    }
                }
            }

            cursor.close();
        } catch (Exception exception) {
            Log.e(TAG, "getActivityInfo() - " + exception);
            log.error("getActivityInfo() - " + exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sGlucoseHelpText;
    }
}
