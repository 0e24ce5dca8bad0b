/*
 * Removes and reads a user's locally stored records in a SQLCipher-encrypted SQLite database
 * reached through the shared DatabaseManager, and converts GDPR acceptance timestamps between
 * patterns held by Constants.FORMATTER_HELPER. deleteUser and getCurrentUserDetails each call
 * openDatabase first and closeDatabase in a finally block, so the manager sees a close after every
 * open on the normal path and after errors. getCurrentUserDetails copies one User row into a
 * UserDetails object, turning integer flags into booleans and the stored DOB milliseconds into a
 * formatted string. The GDPR helpers are static and depend only on the shared formatter instances.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.obbetia.connect.healthmanager.helperclasses.Constants;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the two loggers, so instances are interchangeable and the
 * static methods can be called without one.
 */
public class UserDataHelper {

    /**
     * Used as a prefix for SLF4J messages and as the Android Log tag; in several calls it is
     * joined to the method name with no separator.
     */
    private static final String TAG = "UserDataHelper";
    private static final Logger log = LoggerFactory.getLogger(UserDataHelper.class);

    /**
     * Deletes all data stored for the given user and resets the sync checkpoint.
     *
     * @param userId id of the user to delete
     * @param ctx    context used to reach the connection preferences
     */
    public void deleteUser(int userId, Context ctx) {
        // Every per-user WHERE clause below is built by joining the int id to the column name, so
        // userId 7 gives the clause "UserId=7".
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {

            database.delete("User", "UserId"
                    + "=" + userId, null);
            database.delete("UserProfilePicture", "UserId"
                    + "=" + userId, null);
            database.delete("Settings", "UserId"
                    + "=" + userId, null);
            database.delete("GlucoseSettings", "UserId"
                    + "=" + userId, null);

            database.delete("ASSettings", "UserId"
                    + "=" + userId, null);

            database.delete("DeviceClassDurationSettings", "UserId"
                    + "=" + userId, null);

            database.delete("Measurements", "UserId"
                    + "=" + userId, null);

            database.delete("ScaleMeasurements", "UserId"
                    + "=" + userId, null);
            database.delete("Medication", "UserId"
                    + "=" + userId, null);

            database.delete("MeasurementMedicationRef",
                    "UserId" + "=" + userId, null);

            database.delete("WeightSettings", "UserId"
                    + "=" + userId, null);

            database.delete("ClientManagement", "UserId"
                    + "=" + userId, null);
            database.delete("LoginActivity", "UserId"
                    + "=" + userId, null);

            // ASDeviceSettings is deleted in its own try so an error there is only logged; the
            // finally block then runs the remaining deletes and the checkpoint reset either way.
            // An exception from any delete above this point jumps straight to the outer catch, so
            // this whole block, including the reset, is skipped.
            try {
                database.delete("ASDeviceSettings", "UserId"
                        + "=" + userId, null);
            } catch (Exception e) {
                log.error(TAG + "deleteUser" + e);
            } finally {

                // A null where clause removes every row of PdfExportStatistics, not just this
                // user's rows.
                database.delete("PdfExportStatistics", null, null);
                database.delete("SynchronizationQueue", "UserId" +
                        "=" + userId, null);

                database.delete("SyncRecordHistory",
                        "UserId" + "=" + userId, null);

                database.delete("LastUsedIdentity",
                        "UserId" + "=" + userId, null);
                database.delete("UserSyncSettings",
                        "UserId" + "=" + userId, null);

                database.delete("SyncHistory", "UserId"
                        + "=" + userId, null);

                // Like PdfExportStatistics, this clears all rows of SyncHistoryDetail regardless
                // of user.
                database.delete("SyncHistoryDetail", null, null);

                // Selects DeviceClientDetails ids whose relationship row belongs to the user; for
                // userId 7 the clause ends with "DeviceClientRelationship.UserId = 7)". The join
                // needs the relationship rows, so this must run before DeviceClientRelationship is
                // deleted below, or no detail rows would match.
                String subQuery = "Id in (select DeviceClientDetails.Id from DeviceClientDetails join DeviceClientRelationship on DeviceClientRelationship.ID = DeviceClientDetails.DeviceClientRelationshipId AND " +
                        "DeviceClientRelationship" + "." +
                        "UserId" + " = " + userId + ")";


                database.delete("DeviceClientDetails", subQuery, null);

                // Unlike the other deletes, this one binds the id as a selection argument,
                // converting the int to its decimal string.
                database.delete("DeviceClientRelationship",
                        "UserId" + "=?",
                        new String[]{userId + ""});


                database.delete("BPDailyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("BPWeeklyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("BPMonthlyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("BPYearlyAverages", "UserId"
                        + "=" + userId, null);

                database.delete("GlucoseDailyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("GlucoseWeeklyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("GlucoseMonthlyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("GlucoseYearlyAverages", "UserId"
                        + "=" + userId, null);

                database.delete("ScaleDailyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("ScaleWeeklyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("ScaleMonthlyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("ScaleYearlyAverages", "UserId"
                        + "=" + userId, null);

                //Auto Sleep delete table
                database.delete("ASMeasurementDetails", "UserId"
                        + "=" + userId, null);

                database.delete("ASMeasurements", "UserId"
                        + "=" + userId, null);

                database.delete("SleepDetails", "UserId"
                        + "=" + userId, null);

                database.delete("SleepMaster", "UserId"
                        + "=" + userId, null);

                database.delete("ASDailyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("ASWeeklyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("ASMonthlyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("ASYearlyAverages", "UserId"
                        + "=" + userId, null);

                database.delete("SleepWeeklyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("SleepMonthlyAverages", "UserId"
                        + "=" + userId, null);
                database.delete("SleepYearlyAverages", "UserId"
                        + "=" + userId, null);

                // reset the currentCheckPoint value to 0
                SharedPreferences pref = ctx.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
                // The checkpoint key lives in the ConnectionPreferences file rather than in the
                // database, so it must be reset separately from the table deletes.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("CurrentCheckpoint", 0);
                // commit writes synchronously on the calling thread and returns whether it
                // succeeded; that result is not checked here.
                editor.commit();
            }
        } catch (Exception e) {
            // The exception is logged to both Android Log and SLF4J and then swallowed, so callers
            // get no signal that the deletion stopped part way.
            Log.e(TAG, "deleteUser()", e);
            log.error("deleteUser() - ", e);
        } finally {
            // Runs on every path, pairing with the openDatabase call at the top.
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Returns a UserDetails for the given id. When no row matches or the query fails, the result
     * is a freshly constructed UserDetails with only its default values, never null, so callers
     * cannot tell "not found" from a filled object by a null check.
     */
    public static UserDetails getCurrentUserDetails(int mValueUserId) {
        final SQLiteDatabase database = DatabaseManager.getInstance()
                .openDatabase();
        Cursor cursor = null;
        UserDetails mUserDetails = new UserDetails();

        try {
            String userQury;


            // The id is concatenated into the SQL, so an id of 42 yields "SELECT * FROM User where
            // UserId =42".
            userQury = "SELECT * FROM User where UserId =" + mValueUserId;

            cursor = database.rawQuery(userQury, null);

            if (cursor != null) {

                // Only the first row is read; any further rows with the same UserId are ignored.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // If a named column is absent, getColumnIndex returns -1, the getter throws,
                    // and the catch below returns the object filled only up to that field.
                    mUserDetails.setUserId(cursor.getInt(cursor
                            .getColumnIndex("UserId")));
                    mUserDetails.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
                    mUserDetails.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
                    mUserDetails.setGender(cursor.getInt(cursor
                            .getColumnIndex("Gender")));


                    // DOB is stored as epoch milliseconds and turned back into a Date before the
                    // time fields are cleared.
                    long dateOfBirth = cursor.getLong(cursor
                            .getColumnIndex("DOB"));

                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(new Date(dateOfBirth));

                    // Calendar.HOUR is the 12-hour field, so the AM/PM half of the stored time is
                    // kept: a time of 15:30 becomes 12:00:00.000 and 09:30 becomes 00:00:00.000.
                    c1.set(Calendar.HOUR, 0);
                    c1.set(Calendar.MINUTE, 0);
                    c1.set(Calendar.SECOND, 0);
                    c1.set(Calendar.MILLISECOND, 0);

                    // The date is formatted with the core.util Constants helper using the dash
                    // pattern from FORMATTER_HELPER, and the resulting string, not a Date, goes
                    // into UserDetails.
                    String formattedDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                            new Date(c1.getTimeInMillis()),
                            Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
                    mUserDetails.setDOB(formattedDate);
                    mUserDetails.setHeightCm(cursor.getInt(cursor
                            .getColumnIndex("HeightCM")));
                    mUserDetails.setHeightFeet(cursor.getInt(cursor
                            .getColumnIndex("HeightFeet")));
                    mUserDetails
                            .setHeightInch(cursor.getInt(cursor
                                    .getColumnIndex("HeightInch")));
                    mUserDetails.setEmail(cursor.getString(cursor
                            .getColumnIndex("EmailId")));
                    mUserDetails.setPassword(cursor.getString(cursor
                            .getColumnIndex("Password")));

                    // Flags are stored as integers; only exactly 1 maps to true, so 0 or any other
                    // value gives false.
                    mUserDetails.setIsGuestUser(cursor.getInt(cursor.getColumnIndex("IsGuestUser")) == 1 ? true : false);

                    mUserDetails.setSafeLogin(cursor.getInt(cursor
                            .getColumnIndex("SafeLogin")) == 1 ? true : false);
                    mUserDetails.setSafeLoginPIN(cursor.getString(cursor
                            .getColumnIndex("SafeLoginPIN")));
                    mUserDetails.setShowTutorial(cursor.getInt(cursor
                            .getColumnIndex("ShowTutorial")) == 1 ? true : false);
                    mUserDetails.setIsLastActive(cursor.getInt(cursor
                            .getColumnIndex("IsLastActive")) == 1 ? true : false);

                    mUserDetails.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));

                    mUserDetails.setFinalIdentifier(cursor.getString(cursor
                            .getColumnIndex("FinalIdentifier")));

                    mUserDetails.setIsNewRecord(cursor.getInt(cursor
                            .getColumnIndex("IsNewRecord")) == 1 ? true : false);
                    mUserDetails.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));

                    mUserDetails.setIsDeleted(cursor.getInt(cursor
                            .getColumnIndex("IsDeleted")) == 1 ? true : false);

                    mUserDetails.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    mUserDetails.setDeviceId(cursor.getString(cursor.getColumnIndex("DeviceId")));

                    mUserDetails.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));

                    mUserDetails.setIsEmailVerified(cursor.getInt(cursor
                            .getColumnIndex("IsEmailVerified")) == 1 ? true : false);

                    mUserDetails.setGDPRAcceptedDateTime(cursor.getString(cursor.getColumnIndex("GDPRAcceptedDateTime")));

                    mUserDetails.setGDPRAcceptedPlatform(cursor.getString(cursor.getColumnIndex("GDPRAcceptedPlatform")));


                    // Unlike the other flags, IsGDPRAccepted is passed through as its raw integer
                    // rather than converted to a boolean.
                    mUserDetails.setIsGDPRAccepted(cursor.getInt(cursor.getColumnIndex("IsGDPRAccepted")));

                }
            }

            if (cursor != null
                    && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "getCurrentUserDetails", e);
        } finally {
            // The manager is closed only while the handle is still open, so a handle already
            // closed elsewhere is not closed a second time.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return mUserDetails;
    }

    /**
     * Any input neither pattern accepts, null included, yields the current date and time; callers
     * cannot tell that fallback from a parsed value except through the error log.
     */
    public static Date getGDPRFormatValue(String gdprDateTimeUTCOriginalValue) {
        Date gdprDateTimeOriginalValue;
        /*
             Try both supported formats in the given order; fall back to the current date.
             */
        try {
            // The plain dash pattern is tried first, so a string both patterns could parse is read
            // with this one.
            gdprDateTimeOriginalValue = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(gdprDateTimeUTCOriginalValue);
        } catch (ParseException | NullPointerException e) {
            try {
                // Reached on a ParseException or NullPointerException from the first attempt; any
                // failure here falls back to the current time.
                gdprDateTimeOriginalValue = Constants.FORMATTER_HELPER.getDfymdthmsszDash().parse(gdprDateTimeUTCOriginalValue);
            } catch (Exception e1) {
                log.error(TAG + " getGDPRFormatValue :- " + "Error parsing gdprDateTimeUTCOriginalValue" + e1);
                gdprDateTimeOriginalValue = new Date();
            }
        }
        return gdprDateTimeOriginalValue;
    }

    /**
     * Formats a Date with the time-zone pattern; the String overload below converts between two
     * other patterns instead.
     */
    public static String getGDPRUTCFormatValue(Date date) {
        return Constants.FORMATTER_HELPER.getDfymdhmsDashwithTZ().format(date);
    }

    /**
     * Converts a value from the getDfymdthmsszDash pattern to the getDfymdhmsDash pattern. Only
     * ParseException is caught, so any other exception from parse propagates to the caller.
     */
    public static String getGDPRUTCFormatValue(String gdprDateTimeAcceptedDateTime) {
        /*
            Reformat the value; if it can't be parsed it is returned unchanged.
             */
        Date gdprDateTimeOriginalValue;
        try {
            gdprDateTimeOriginalValue = Constants.FORMATTER_HELPER.getDfymdthmsszDash().parse(gdprDateTimeAcceptedDateTime);
            // The parameter is overwritten only after a successful parse, so on failure the return
            // below hands back the original string.
            gdprDateTimeAcceptedDateTime = Constants.FORMATTER_HELPER.getDfymdhmsDash().format(gdprDateTimeOriginalValue);
        } catch (ParseException e) {
        }
        return gdprDateTimeAcceptedDateTime;
    }

}
