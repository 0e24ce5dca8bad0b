package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.AppConfig;
import com.obbetia.connect.healthmanager.core.json.LegalInformation;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewImages;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will perform syncing the local database with the server.
 */
public class Synchronization {
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;
    private SettingsDataHelper settingsDataHelper;
    private int lastSyncQueueID = 0;
    private Context context;

    private String getClientDateTime() {
        // The timestamp is in UTC but formatted with the default locale, so digits can follow that
        // locale's numbering system.
        SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateFormat.format(new Date());
    }

    public int getDeviceDurationId(String duration) {
        int id = 0;
        String[] columnsToReturn = null;
        String selectionStatement = "UserId=? AND Duration=?";
        String[] selectionArgs = new String[]{Constants.USER_ID + "", duration};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("DeviceClassDurationSettings", columnsToReturn, selectionStatement, selectionArgs, groupBy, having, orderBy);
        // Only the first matching row is read. When nothing matches, the result is 0, so 0 means
        // "not found" to callers.
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex("DeviceClassDurationSettingId"));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }


    private int getDeviceClientRelationshipId(String source) {
        int id = 0;
        String[] columnsToReturn = null;
        String selectionStatement = "Source=?";
        String[] selectionArgs = new String[]{source};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query("DeviceClientRelationship", columnsToReturn, selectionStatement, selectionArgs, groupBy, having, orderBy);
        // Returns 0 if no relationship exists for this source. Duplicate sources resolve to
        // whichever row the cursor returns first.
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                id = c.getInt(c.getColumnIndex("ID"));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    private void insertProductOverviewDetailsImageList(ArrayList<String> imageList) {
        for (int i = 0; i < imageList.size(); i++) {
            ProductOverviewImages productOverviewImages = new ProductOverviewImages();
            Bitmap bitmapImage = null;
            String imageName = imageList.get(i);
            // Any name lacking ".png" gets the extension appended before download. The saved file
            // name is then cut after the last '/', so "a/b/c" is saved as "c.png".
            if (!imageName.contains(".png")) {
                imageName += ".png";
            }

            try {
                // Download errors are logged and the bitmap stays null, so that image is skipped
                // and the loop moves on to the rest.
                bitmapImage = productOverviewImages.getBitmapFromURL(imageName);
            } catch (Exception ex) {
                Log.e(TAG, "insertProductOverviewDetailsImageList()", ex);
                log.error("insertProductOverviewDetailsImageList() - ", ex);
            }

            imageName = imageName.substring(imageName.lastIndexOf('/') + 1);
            if (bitmapImage != null) {
                productOverviewImages.saveBitmap(context, bitmapImage, imageName, "ProductOverviewDetailImages");
            }
        }
    }


    /**
     * Despite the parameter name, id is passed on as the UserId for each table. The result is the
     * total number of rows removed across all tables in the list.
     */
    private int deleteSynchronizationQueueHistory(int id, ArrayList<String> listTableName) {
        int deleteRowCount = 0;
        for (String tableName : listTableName) {
            deleteRowCount += deleteFailedTableRecords(id, tableName);
        }
        return deleteRowCount;
    }


    private int deleteFailedTableRecords(int userId, String tableName) {
        int deleteRowCount = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // ID<=lastSyncQueueID keeps queue rows added after the last sync snapshot, so entries
            // queued while a sync runs are not removed. With lastSyncQueueID still 0, only rows
            // with ID 0 or below match.
            deleteRowCount = db.delete("SynchronizationQueue", "UserId=? AND TableName=? AND ID<=?", new String[]{String.valueOf(userId), tableName, lastSyncQueueID + ""});
        } catch (Exception ex) {
            Log.e(TAG, "deleteFailedTableRecords");
            log.error(TAG + "deleteFailedTableRecords" + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return deleteRowCount;
    }

    private ContentValues getSyncContentValue() {
        // UTC with milliseconds, e.g. "2020-01-02T03:04:05.123". The locale comes from
        // Constants.SYS_LOCALE rather than the device.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String uploadStartTime = dateFormat.format(new Date());
        ContentValues contentValues = new ContentValues();
        contentValues.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        contentValues.put("UploadStartTime", uploadStartTime);
        // UploadStatus 1 is the value written at upload start. The row links to the current run
        // through SYNC_HISTORY_ID.
        contentValues.put("UploadStatus", 1);
        return contentValues;
    }

    private void insertAppConfigSettings(ArrayList<AppConfig> appConfigSettingList) {
        // A single open/close pair is used for the whole list, so every iteration shares one
        // connection. An exception inside the loop skips closeDatabase.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < appConfigSettingList.size(); i++) {

            AppConfig appConfigSetting = appConfigSettingList.get(i);
            ContentValues values = getAppConfigContentValues(appConfigSetting);

            // The ID is joined straight into the SQL, so it has to be numeric for the query to be
            // valid.
            Cursor mCursor = db.rawQuery("select * from AppConfig where AppConfigID=" + appConfigSetting.getAppConfigID(), null);
            if (mCursor.getCount() > 0) {
                db.update("AppConfig", values, "AppConfigID=" + appConfigSetting.getAppConfigID(), null);
            } else {
                // A server record that is already deleted is inserted only if it exists locally;
                // otherwise it is skipped. An existing row is still updated, so its IsDeleted flag
                // gets set.
                if (!appConfigSetting.isIsDeleted()) {
                    db.insert("AppConfig", null, values);
                }
            }
            mCursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    private void insertLegalInformationList(ArrayList<LegalInformation> legalInformationList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < legalInformationList.size(); i++) {

            LegalInformation legalInformation = legalInformationList.get(i);
            ContentValues values = new ContentValues();
            values.put("Id", legalInformation.getId());
            values.put("Info", legalInformation.getInfo());
            values.put("Culture", legalInformation.getCulture());
            values.put("Type", legalInformation.getType());
            values.put("CreatedDate", legalInformation.getCreatedDate());
            values.put("CreatedBy", legalInformation.getCreatedBy());
            values.put("UpdatedDate", legalInformation.getUpdatedDate());
            values.put("UpdatedBy", legalInformation.getUpdatedBy());
            values.put("DeletedDate", legalInformation.getDeletedDate());
            values.put("DeletedBy", legalInformation.getDeletedBy());
            values.put("IsDeleted", legalInformation.isIsDeleted());
            values.put("Revision", legalInformation.getRevision());
            values.put("GlobalTime", legalInformation.getGlobalTime());

            Cursor mCursor = db.rawQuery("select * from LegalInformation where Id=" + legalInformation.getId(), null);
            if (mCursor.getCount() > 0) {
                db.update("LegalInformation", values, "Id=" + legalInformation.getId(), null);
            } else {
                // Same rule as for AppConfig: new rows that are marked deleted are never created,
                // while existing rows take the deleted flag through the update.
                if (!legalInformation.isIsDeleted()) {
                    db.insert("LegalInformation", null, values);
                }
            }
            mCursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    private void insertSyncHistoryDetail(ContentValues values, String table) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The new row ID is stored globally for later detail updates. insert returns -1 on
        // failure, and that -1 is stored as-is. The table argument is not used.
        Constants.SYNC_HISTORY_DETAIL_ID = (int) db.insert("SyncHistoryDetail", null, values);
        DatabaseManager.getInstance().closeDatabase();
    }

    private ContentValues getAppConfigContentValues(AppConfig appConfigSetting) {
        ContentValues values = new ContentValues();
        values.put("AppConfigID", appConfigSetting.getAppConfigID());
        values.put("Type", appConfigSetting.getType());
        values.put("Key", appConfigSetting.getKey());
        values.put("Value", appConfigSetting.getValue());
        values.put("IsDeleted", appConfigSetting.isIsDeleted());
        return values;
    }

    private void updateSyncHistoryUnsuccess() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put("EndTime", date);
        values.put("Status", 4);
        // Status 4 marks the current sync run, identified by Constants.SYNC_HISTORY_ID, as
        // unsuccessful and stamps its end time.
        db.update("SyncHistory", values, "SyncHistoryId=" + Constants.SYNC_HISTORY_ID, null);

        DatabaseManager.getInstance().closeDatabase();
    }

    private String[] getLastReleaseVersion() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String tableName = "ReleaseVersionMasterTable";
        String[] columns = new String[]{"OriginalVersion", "VersionNr"};
        String selection = "Application=?";
        String[] selectionArgs = new String[]{"Android"};
        // These defaults are returned when no Android row exists or the query throws: an empty
        // original version and version number "0".
        String[] versionArray = new String[]{"", "0"};
        Cursor cursor = null;
        try {
            // Ordered by ID with limit "1", so the lowest ID wins. Despite the method name, this
            // is the first row inserted, not the last.
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, "ID", "1");
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    versionArray[0] = cursor.getString(cursor.getColumnIndex("OriginalVersion"));
                    versionArray[1] = cursor.getString(cursor.getColumnIndex("VersionNr"));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getLastReleaseVersion() : " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // closeDatabase runs only while the handle is still open, so a database that was
            // already closed is not released twice here.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return versionArray;
    }


    private void updateActivitySensorSettingsFromJSONData(ActivitySensorSettings ass) {
        Date oldDate = null, newDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Both GlobalTime values must be present. If either is missing, or either fails to
            // parse, the dates stay null and the local settings are left untouched.
            if (ass.getGlobalTime() != null && Constants.currentUserActivitySensorSettings.getGlobalTime() != null) {
                oldDate = dateFormat.parse(Constants.currentUserActivitySensorSettings.getGlobalTime());
                newDate = dateFormat.parse(ass.getGlobalTime());
            }
        } catch (ParseException ex) {
            Log.e(TAG, "insertActivitySensorSettings()", ex);
            log.error("insertActivitySensorSettings() - ", ex);
        }

        if (oldDate != null && newDate != null) {
            // A strictly newer server GlobalTime wins. Equal timestamps keep the local settings,
            // so the same payload applied twice writes only once.
            if (newDate.getTime() > oldDate.getTime()) {
                if (settingsDataHelper != null) {
                    settingsDataHelper.updateASSettingsForSync(ass);
                    // The cached settings are reloaded from the database after the update, so
                    // later readers see the stored row and not the raw server object.
                    Constants.currentUserActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID);
                }
            }
        }
    }

    private ArrayList<ASMeasurement> parseASMeasurement(ArrayList<ASMeasurement> unParsedASMeasurementList) {
        ArrayList<ASMeasurement> parsedASMeasurementList = new ArrayList<>();

        // Neither format sets a time zone, so both use the default one; the parse and the format
        // cancel out and the wall-clock digits pass through unchanged, only the 'T' becoming a
        // space.
        SimpleDateFormat dateFormatOld = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (ASMeasurement asMeasurement : unParsedASMeasurementList) {
            ASMeasurement parsedASMeasurement = new ASMeasurement();

            parsedASMeasurement.setASMeasurementId(asMeasurement.getASMeasurementId());
            // The owner is always replaced with the signed-in user, whatever UserId the server
            // sent.
            parsedASMeasurement.setUserId(Constants.USER_ID);
            Date date = null;
            try {
                date = dateFormatOld.parse(asMeasurement.getMeasurementDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If parsing failed, date is still null here, and formatting null throws, so one bad
            // MeasurementDate aborts the whole list rather than skipping the row.
            parsedASMeasurement.setMeasurementDate(dateFormatNew.format(date));

            // The value is checked on DailyCalConsumption but copied from DailyKKcal; when the
            // consumption is 0.0 the field stays at its default.
            if (asMeasurement.getDailyCalConsumption() != 0.0) {
                parsedASMeasurement.setDailyCalConsumption(asMeasurement.getDailyKKcal());
            }
            parsedASMeasurement.setFatBurntGram(asMeasurement.getFatBurntGram());
            parsedASMeasurement.setFatBurntOunce(asMeasurement.getFatBurntOunce());

            parsedASMeasurement.setSmileLevel(asMeasurement.getSmileLevel());
            parsedASMeasurement.setTotalDuration(asMeasurement.getTotalDuration());
            parsedASMeasurement.setTotalNormalDuration(asMeasurement.getTotalNormalDuration());
            parsedASMeasurement.setTotalIntensiveDuration(asMeasurement.getTotalIntensiveDuration());
            parsedASMeasurement.setTotalSteps(asMeasurement.getTotalSteps());
            parsedASMeasurement.setTotalStepsWalked(asMeasurement.getTotalStepsWalked());
            parsedASMeasurement.setTotalStepsRun(asMeasurement.getTotalStepsRun());
            parsedASMeasurement.setTotalDistanceKm(asMeasurement.getTotalDistanceKm());
            parsedASMeasurement.setTotalNormalDistanceKm(asMeasurement.getTotalNormalDistanceKm());
            parsedASMeasurement.setTotalIntensiveDistanceKm(asMeasurement.getTotalIntensiveDistanceKm());

            parsedASMeasurement.setTotalDistanceMiles(asMeasurement.getTotalDistanceMiles());
            parsedASMeasurement.setTotalNormalDistanceMiles(asMeasurement.getTotalNormalDistanceMiles());
            parsedASMeasurement.setTotalIntensiveDistanceMiles(asMeasurement.getTotalIntensiveDistanceMiles());

            parsedASMeasurement.setStrideWalkCm(asMeasurement.getStrideWalkCm());
            parsedASMeasurement.setStrideRunCm(asMeasurement.getStrideRunCm());
            parsedASMeasurement.setDeviceId(asMeasurement.getDeviceId());

            // A zero from the server counts as "not sent", so the user's current settings fill in.
            // This means Constants.currentUserActivitySensorSettings must be non-null before this
            // method runs.
            if (asMeasurement.getBMR() != 0) {
                parsedASMeasurement.setBMR(asMeasurement.getBMR());
            } else {
                parsedASMeasurement.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
            }

            if (asMeasurement.getGoal() != 0) {
                parsedASMeasurement.setGoal(asMeasurement.getGoal());
            } else {
                parsedASMeasurement.setGoal(Constants.currentUserActivitySensorSettings.getGoal());
            }

            if (asMeasurement.getGoalUnit() != 0) {
                parsedASMeasurement.setGoalUnit(asMeasurement.getGoalUnit());
            } else {
                parsedASMeasurement.setGoalUnit(Constants.currentUserActivitySensorSettings.getGoalUnit());
            }

            if (asMeasurement.getCalorieGoal() != 0) {
                parsedASMeasurement.setCalorieGoal(asMeasurement.getCalorieGoal());
            } else {
                parsedASMeasurement.setCalorieGoal(Constants.currentUserActivitySensorSettings.getCalorieGoal());
            }

            parsedASMeasurement.setIsPartiallyTransferData(asMeasurement.isIsPartiallyTransferData());

            if (asMeasurement.getCreatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurement.getCreatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurement.setCreatedDate(dateFormatNew.format(date));
            }

            if (asMeasurement.getUpdatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurement.getUpdatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurement.setUpdatedDate(dateFormatNew.format(date));
            }

            parsedASMeasurement.setIsDeleted(asMeasurement.isIsDeleted());
            parsedASMeasurement.setRevision(asMeasurement.getRevision());

            if (asMeasurement.getDeletedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurement.getDeletedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurement.setDeletedDate(dateFormatNew.format(date));
            }

            if (asMeasurement.getGlobalTime() != null) {
                // Keeps only the first 19 characters, the "yyyy-MM-ddTHH:mm:ss" part, so
                // "2020-01-02T03:04:05.123Z" becomes "2020-01-02T03:04:05". A value shorter than
                // 19 characters throws StringIndexOutOfBoundsException and stops the whole list.
                parsedASMeasurement.setGlobalTime(asMeasurement.getGlobalTime().substring(0, 19));
            }

            if (asMeasurement.getSource() != null) {
                parsedASMeasurement.setSource(asMeasurement.getSource());
            }

            if (asMeasurement.getUpdatedSource() != null) {
                parsedASMeasurement.setUpdatedSource(asMeasurement.getUpdatedSource());
            }

            parsedASMeasurementList.add(parsedASMeasurement);
        }

        return parsedASMeasurementList;
    }

    private ArrayList<ASMeasurementDetail> parseASMeasurementDetails(ArrayList<ASMeasurementDetail> unParsedASMeasurementDetailsList) {
        ArrayList<ASMeasurementDetail> parsedASMeasurementDetailsList = new ArrayList<>();

        // Both formats share the device default zone, so "2020-01-02T03:04:05" always comes out as
        // "2020-01-02 03:04:05".
        SimpleDateFormat dateFormatOld = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (ASMeasurementDetail asMeasurementDetail : unParsedASMeasurementDetailsList) {
            ASMeasurementDetail parsedASMeasurementDetail = new ASMeasurementDetail();

            parsedASMeasurementDetail.setASMeasurementDetailId(asMeasurementDetail.getASMeasurementDetailId());
            parsedASMeasurementDetail.setASMeasurementID(asMeasurementDetail.getASMeasurementId());
            parsedASMeasurementDetail.setUserId(Constants.USER_ID);

            Date date = null;
            try {
                date = dateFormatOld.parse(asMeasurementDetail.getMeasurementDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A null date from a failed parse makes this format call throw, so the parse failure
            // is only logged before the method fails anyway.
            parsedASMeasurementDetail.setMeasurementDate(dateFormatNew.format(date));

            date = null;
            try {
                date = dateFormatOld.parse(asMeasurementDetail.getMeasurementTimeWithDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The time of day is taken from MeasurementTimeWithDate, which must carry a full date
            // as well, because it is parsed with the same full pattern.
            parsedASMeasurementDetail.setMeasurementTime(dateFormatNew.format(date));

            parsedASMeasurementDetail.setNormalDuration(asMeasurementDetail.getNormalDuration());
            parsedASMeasurementDetail.setIntensiveDuration(asMeasurementDetail.getIntensiveDuration());
            parsedASMeasurementDetail.setStepWalked(asMeasurementDetail.getStepWalked());
            parsedASMeasurementDetail.setStepRun(asMeasurementDetail.getStepRun());
            parsedASMeasurementDetail.setDeviceId(asMeasurementDetail.getDeviceId());

            if (asMeasurementDetail.getComment() != null) {
                parsedASMeasurementDetail.setComment(asMeasurementDetail.getComment());
            }
            parsedASMeasurementDetail.setIncludeInGraph(asMeasurementDetail.isIncludeInGraph());
            parsedASMeasurementDetail.setIsAddedManually(asMeasurementDetail.isIsAddedManually());
            parsedASMeasurementDetail.setIsUpdatedManually(asMeasurementDetail.isIsUpdatedManually());

            if (asMeasurementDetail.getCreatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurementDetail.getCreatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurementDetail.setCreatedDate(dateFormatNew.format(date));
            }

            if (asMeasurementDetail.getUpdatedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurementDetail.getUpdatedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurementDetail.setUpdatedDate(dateFormatNew.format(date));
            }

            parsedASMeasurementDetail.setRevision(asMeasurementDetail.getRevision());

            if (asMeasurementDetail.getDeletedDate() != null) {
                date = null;
                try {
                    date = dateFormatOld.parse(asMeasurementDetail.getDeletedDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                parsedASMeasurementDetail.setDeletedDate(dateFormatNew.format(date));
            }

            parsedASMeasurementDetail.setIsDeleted(asMeasurementDetail.isIsDeleted());

            if (asMeasurementDetail.getGlobalTime() != null) {
                // Same 19-character cut as for measurements: fractional seconds and any zone
                // suffix are dropped, and a shorter string throws.
                parsedASMeasurementDetail.setGlobalTime(asMeasurementDetail.getGlobalTime().substring(0, 19));
            }

            if (asMeasurementDetail.getSource() != null) {
                parsedASMeasurementDetail.setSource(asMeasurementDetail.getSource());
            }

            if (asMeasurementDetail.getUpdatedSource() != null) {
                parsedASMeasurementDetail.setUpdatedSource(asMeasurementDetail.getUpdatedSource());
            }

            parsedASMeasurementDetailsList.add(parsedASMeasurementDetail);
        }

        return parsedASMeasurementDetailsList;
    }
}
