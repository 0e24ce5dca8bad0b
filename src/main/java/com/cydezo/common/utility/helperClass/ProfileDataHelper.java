/*
 * Saves a user's profile (name, birth date, gender, height) into the User table of an SQLCipher
 * database and copies the values into static fields of Constants that other code reads.
 * insertProfileSettings creates a new guest row and points Constants.USER_ID at the highest
 * UserId. updateProfileSettings rewrites the row for Constants.USER_ID and, on success, calls
 * manageHistory, which queues a JSON snapshot of that row in SynchronizationQueue. Height arrives
 * either as centimetres or as feet and inches, and the other unit is derived so that all three
 * height columns agree. Each method opens the database through the shared DatabaseManager and
 * closes it before returning.
 */
package com.cydezo.common.utility.helperClass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.common.utility.extendedControls.SHCEditText;

import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no profile data of its own; every method reads and writes static fields of Constants, so
 * results depend on what earlier calls left there.
 */
public class ProfileDataHelper {

    /**
     * The slf4j logger receives every caught exception, while TAG is used with android Log only in
     * insertProfileSettings.
     */
    private final Logger log = LoggerFactory.getLogger(ProfileDataHelper.class);
    private final String TAG = "ProfileDataHelper";

    /**
     * Plain profile edit: passes 0 for isGuestToCloud, so the isGuestUser, IsLastActive and
     * EmailId columns are left untouched and the empty email is never written.
     */
    public int updateProfileSettings(Context context, String firstName, String lastName, SHCEditText shcDOB, int Height_units, String Height_cm, String HeightFeet, String HeightInch, int gender, int BiologicalGender) {
        return updateProfileSettings(context, firstName, lastName, shcDOB, Height_units, Height_cm, HeightFeet, HeightInch, gender, BiologicalGender, 0, "");
    }

    /**
     * Returns the number of User rows updated, or 0 when no row exists for Constants.USER_ID or
     * any step throws; the exception is logged and swallowed. Height_units picks the trusted
     * input: 1 for centimetres, 2 for feet and inches, anything else for centimetres checked
     * against all three.
     */
    public int updateProfileSettings(Context context, String firstName, String lastName, SHCEditText shcDOB, int Height_units, String Height_cm, String HeightFeet, String HeightInch, int gender, int BiologicalGender, int isGuestToCloud, String EmailId) {
        final SQLiteDatabase mDataBase = DatabaseManager.getInstance().openDatabase();
        int x = 0;
        try {
            Date currentDate = new Date();
            long GlobalTime = new Date().getTime();
            // The birth date text must match the helper's date format; a parse failure throws here
            // and the method returns 0 before anything is written.
            Date parseDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().parse(shcDOB.getText().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseDate);
            // Clears the time fields before val is taken; val, not parseDate, is what the DOB
            // column stores.
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long val = calendar.getTimeInMillis();
            if(Height_units == 1){
                // Recomputes only when the entered centimetres differ from the cached
                // Constants.HeightCM. Example: 170 cm gives 170/30.48 = 5.58, truncated to 5 ft;
                // 170 * 0.3937008 = 66.93 in, and (66.93/12 - 5) * 12 = 6.93 rounds to 7 in.
                if((Constants.HeightCM != Integer.parseInt(Height_cm))){
                Constants.HeightCM = Integer.parseInt(Height_cm);
                Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
                double inchValue = (((float) (Constants.HeightCM * 0.3937008) / 12.0) - Constants.HeightFeet) * 12.0;
                Constants.HeightInch = (int) Math.round(inchValue);
                // Rounding can reach a full foot: 213 cm gives 6 ft and 11.86 in, rounded to 12,
                // carried to 7 ft 0 in.
                if(Constants.HeightInch == 12){
                    Constants.HeightFeet = Constants.HeightFeet + 1;
                    Constants.HeightInch = 0;
                }
            }
            }
            else if(Height_units == 2) {
                // Feet and inches drive the centimetres here; 5 ft 7 in is 67 in, and 67 * 2.54 =
                // 170.18 rounds to 170 cm.
                if((Constants.HeightFeet != Integer.parseInt(HeightFeet))
                        || Constants.HeightInch != Integer.parseInt(HeightInch)){
                    Constants.HeightFeet = Integer.parseInt(HeightFeet);
                    Constants.HeightInch = Integer.parseInt(HeightInch);
                    int inch = (Constants.HeightFeet * 12) + Constants.HeightInch;
                    double HeightCM = inch * 2.54;
                    Constants.HeightCM = (int) Math.round(HeightCM);
                }
            }
             else {
                // Any difference among the three cached values triggers a recompute, yet only
                // Height_cm is used as the source; the entered feet and inches are compared, then
                // replaced by values derived from centimetres. All three strings must parse as
                // integers or the method returns 0.
                if ((Constants.HeightCM != Integer.parseInt(Height_cm))
                        || (Constants.HeightFeet != Integer.parseInt(HeightFeet)) || Constants.HeightInch != Integer.parseInt(HeightInch)) {
                    Constants.HeightCM = Integer.parseInt(Height_cm);
                    Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
                    double inchValue = (((float) (Constants.HeightCM * 0.3937008) / 12.0) - Constants.HeightFeet) * 12.0;
                    Constants.HeightInch = (int) Math.round(inchValue);
                    if(Constants.HeightInch == 12){
                        Constants.HeightFeet = Constants.HeightFeet + 1;
                        Constants.HeightInch = 0;
                    }

                }
            }
            // UserId is concatenated into the selection; the row must already exist, since this
            // method never inserts.
            Cursor cursor = mDataBase.query("User", null, "UserId=" + Constants.USER_ID, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                x = 0;
            } else {
                // Source must contain "USE", as insertProfileSettings writes it; otherwise indexOf
                // gives -1, substring throws, and the method returns 0 without updating.
                String sourceChk = cursor.getString(cursor.getColumnIndex("Source"));
                // UpdatedDate holds the current epoch milliseconds as a double; the round trip
                // through String keeps the value unchanged.
                Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(GlobalTime));
                Constants.FIRST_NAME = firstName;
                Constants.LAST_NAME = lastName;
                // Constants.DOB gets the parsed birth date reformatted as a dashed timestamp
                // string, while the column gets the millisecond value val.
                Date birthday = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().parse(shcDOB.getText().toString());
                Constants.DOB = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDash().format(birthday);
                // Keep the record-number part of the stored source, replace the app/device prefix
                String str = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sourceChk.substring((sourceChk.indexOf("USE")));
                ContentValues initialValues = new ContentValues();
                initialValues.put("UserId", Constants.USER_ID);
                // The row's Password becomes whatever Constants.encryptedPassword holds at call
                // time.
                initialValues.put("Password", Constants.encryptedPassword);
                initialValues.put("FirstName", Constants.FIRST_NAME);
                initialValues.put("LastName", Constants.LAST_NAME);
                initialValues.put("GlobalTime", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDashWithTZ().format(currentDate));
                initialValues.put("Gender", gender);
                initialValues.put("BiologicalGender", BiologicalGender);
                initialValues.put("DOB", Double.valueOf(val));
                initialValues.put("HeightCM", Constants.HeightCM);
                initialValues.put("HeightFeet", Constants.HeightFeet);
                initialValues.put("HeightInch", Constants.HeightInch);
                initialValues.put("UpdatedDate", Constants.UPDATE_DATE);
                initialValues.put("UpdatedSource", str);
                initialValues.put("isGuestToCloud", isGuestToCloud);
                // Only a guest-to-cloud conversion touches these columns; isGuestUser copies
                // Constants.IS_GUEST rather than a parameter, so its value depends on that flag
                // when this runs.
                if (isGuestToCloud > 0) {
                    initialValues.put("isGuestUser", Constants.IS_GUEST);
                    initialValues.put("IsLastActive", 0);
                    initialValues.put("EmailId", EmailId);
                }
                x = mDataBase.update("User", initialValues, "UserId=" + Constants.USER_ID, null);
                // The cached gender fields and the sync queue change only after a row was written;
                // manageHistory runs while this method's database handle is still open, before the
                // finally block closes it.
                if (x > 0) {
                    Constants.Gender = gender;
                    Constants.BiologicalGender = BiologicalGender;
                    this.manageHistory(context);
                }
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            log.error("updateProfileSettings() - ", e);
        } finally {
            // Closes through the manager in every outcome, including a missing row or a parse
            // failure, as long as the handle is still open.
            if (mDataBase != null && mDataBase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return x;
    }

    /**
     * Queues a snapshot of the current user's row for synchronisation, only for cloud users or
     * non-guests; a local guest gets 0 without the database being opened. Otherwise returns the
     * new queue row id cast to int, -1 if SQLite rejects the insert.
     */
    public long manageHistory(Context context) {
        int x = 0;
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            final SQLiteDatabase mDataBase = DatabaseManager.getInstance().openDatabase();
            Cursor mCursor = mDataBase.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
            // Each extra argument pairs a column name with a type tag and, for the three date
            // columns, the dashed timestamp pattern; they are handed to CommonDataHelper together
            // with the cursor.
            String jsonString = CommonDataHelper.getJSONString(
                    context, mCursor, "DOB@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDash(), "CreatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDash(), "UpdatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDash(), "DeviceId@String@");
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "User");
            contentValues.put("RecordData", jsonString);
            // Each call adds a new queue row; earlier snapshots of the same user are not replaced.
            x = (int) mDataBase.insert("SynchronizationQueue", null, contentValues);
            mCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return x;
    }

    /**
     * Creates a new guest User row and returns the insert's row id cast to int, or -1 if the
     * insert fails; on an exception it logs and returns whatever x held, possibly the earlier
     * maximum UserId. Unlike the update path, no cached values are compared and every height field
     * is recomputed.
     */
    public int insertProfileSettings(String firstName, String lastName, SHCEditText shcDOB, final Integer Height_units, String Height_cm, String HeightFeet, String HeightInch, int gender, int BiologicalGender) {
        int x = 0;
        String mRunningNo = "";
        ContentValues mContentValues = new ContentValues();
        String sDate1 = shcDOB.getText().toString();
        try {
            SQLiteDatabase mDataBase = DatabaseManager.getInstance().openDatabase();
            // A parse failure throws here, before any Constants field changes.
            Date date1 = Constants.getDateStringToDateFormationParse(sDate1, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date1);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // This truncated date feeds Constants.DOB, while the DOB column below is taken from
            // date1 as parsed.
            Date date = new Date(calendar.getTimeInMillis());
            Constants.FIRST_NAME = firstName;
            Constants.LAST_NAME = lastName;
            Constants.DOB = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
            if(Height_units == 2){
                Constants.HeightFeet = Integer.parseInt(HeightFeet);
                Constants.HeightInch = Integer.parseInt(HeightInch);
                int inch = (Constants.HeightFeet * 12) + Constants.HeightInch;
                double HeightCM = inch * 2.54;
                Constants.HeightCM = (int) Math.round(HeightCM);
            }
            else if(Height_units == 1){
                // Same conversion as the update path but dividing by 2.54; 165 cm gives 165/30.48
                // = 5.41, so 5 ft, and 165/2.54 - 60 = 4.96, rounded to 5 in.
                Constants.HeightCM = Integer.parseInt(Height_cm);
                Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
                double HeightInchCM = Constants.HeightCM / 2.54;
                double HeightFeetCM =Constants.HeightFeet  * 12;
                double conversion = HeightInchCM - HeightFeetCM;
                Constants.HeightInch = (int) Math.round(conversion);
                // 182 cm rounds to 5 ft 12 in, carried over to 6 ft 0 in.
                if(Constants.HeightInch == 12){
                    Constants.HeightFeet = Constants.HeightFeet + 1;
                    Constants.HeightInch = 0;
                }
            }
            else {
                // Other unit codes convert from centimetres like unit 1 but without the carry, so
                // 182 cm is stored as 5 ft 12 in.
                Constants.HeightCM = Integer.parseInt(Height_cm);
                Constants.HeightFeet = (int) (Constants.HeightCM / 30.48);
                double HeightInchCM = Constants.HeightCM / 2.54;
                double HeightFeetCM =Constants.HeightFeet  * 12;
                double conversion = HeightInchCM - HeightFeetCM;
                Constants.HeightInch = (int) Math.round(conversion);
            }

            // Every profile created here is a guest; the flag is set before the insert so
            // isGuestUser below stores true.
            Constants.IS_GUEST = true;
            // The current highest UserId seeds the running number used in Source; the new row's
            // own UserId is assigned by the database on insert.
            Cursor mCursor = mDataBase.rawQuery("select max(UserId) from User", null);
            if (mCursor != null) {
                mCursor.moveToFirst();
                x = mCursor.getInt(0);
                mRunningNo = Utilities.getRecordNumber(x);
            }
            mCursor.close();

            // Source is the app/device prefix plus "USE" plus the running number, the layout
            // updateProfileSettings relies on when it cuts Source at "USE".
            String sourceToStore = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "USE" + mRunningNo;
            mContentValues.put("FirstName", Constants.FIRST_NAME);
            mContentValues.put("LastName", Constants.LAST_NAME);
            mContentValues.put("Gender", gender);
            mContentValues.put("BiologicalGender", BiologicalGender);
            mContentValues.put("DOB", Double.valueOf(Double.parseDouble(String.valueOf(date1.getTime()))));
            mContentValues.put("HeightCM", Constants.HeightCM);
            mContentValues.put("HeightFeet", Constants.HeightFeet);
            mContentValues.put("HeightInch", Constants.HeightInch);
            mContentValues.put("isGuestUser", Constants.IS_GUEST);
            // GDPR acceptance is recorded at creation, with the current time and the platform
            // fixed to ANDROID.
            mContentValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(new Date()));
            mContentValues.put("GDPRAcceptedPlatform", "ANDROID");
            mContentValues.put("IsGDPRAccepted", 1);

            mContentValues.put("Source", sourceToStore);
            mContentValues.put("DeviceId", Constants.APP_DEVICE_ID);
            mContentValues.put("CreatedDate", Double.valueOf(Double.parseDouble(String.valueOf(new Date().getTime()))));
            // insert returns the new row id or -1 on failure; the gender fields in Constants are
            // cached only on success.
            x = (int) mDataBase.insert("User", null, mContentValues);
            if (x > 0) {
                Constants.Gender = gender;
                Constants.BiologicalGender = BiologicalGender;
            }
            // Reads back the highest UserId to set Constants.USER_ID; the loop keeps the last
            // value, though the subquery yields at most one row. If no row comes back, parseInt on
            // the unchanged userId throws and the catch takes over.
            Cursor cursor = mDataBase.rawQuery("Select * From User Where UserId=(Select MAX(UserId) from User)", null);
            String userId = "";
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userId = cursor.getString(cursor.getColumnIndex("UserId"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            Constants.USER_ID = Integer.parseInt(userId);
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {
            Log.e(TAG, "insertProfileSettings()", e);
            log.error("insertProfileSettings() - ", e);
            // The catch closes the database as well, since the close at the end of the try is
            // skipped once anything throws.
            DatabaseManager.getInstance().closeDatabase();
        }
        return x;
    }

}
