package com.cydezo.common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.UserProfilePicture;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.cydezo.common.utility.helperClass.callbacks.AccessTokenInterface;
import com.cydezo.common.utility.webService.APIPreperationKt;
import com.cydezo.common.utility.webService.ApiHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

/**
 * Talks to the login/logout API for the current user and merges server sync data into the local
 * database. Per-user keys are built by appending Constants.USER_ID, so that value must be set
 * before any method here runs.
 */
public class Synchronization {

    public interface SyncIntervalTime {
        void onLoginToAPICompleted();
    }

    private SyncIntervalTime syncIntervalTime;
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private Context context;
    private final String TAG;
    private SHCSecurePreferences synchronizationPreferences;
    private String sync_UserProfilePictureCount;
    private String currentAccessToken;

    public void setSyncIntervalTimeListener(SyncIntervalTime syncIntervalTime) {
        this.syncIntervalTime = syncIntervalTime;
    }

    /**
     * Sends the stored access token to the login API and reports the result through exactly one
     * branch of the callback. The one exception is a null token or null status, where
     * onUnknownError fires twice. Any exception, including a network or JSON failure, is reported
     * as UNKNOWN_ERROR and is not rethrown.
     */
    public void checkUserAccessToken(final AccessTokenInterface callback, String context)
    {
        log.info(TAG + " checkUserAccessToken called from : "+context);
        try
        {
            // Tokens are stored per user under "AccessToken_<USER_ID>". An equals call is later
            // made on this value, so a stored token must exist here or the catch block handles the
            // failure.
            currentAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID);
            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLoginToApi(this.context,currentAccessToken), ApiHelper.ApiUrl.LOGIN_TO_API,this.context);
            AccessToken accessToken = (new Gson()).fromJson(response,AccessToken.class);
            if(accessToken != null && accessToken.getUserStatus()!= null){
                // Status strings are compared exactly and case-sensitively. A status that matches
                // none of the known values falls through to onUnknownError with the whole
                // response.
                if(accessToken.getUserStatus().equals("Valid")){

                    // Writes the token only when the server issued a different one, so an
                    // unchanged token costs no preference write.
                    if(!currentAccessToken.equals(accessToken.getAccessToken())){
                        synchronizationPreferences.putString("AccessToken_"+ Constants.USER_ID,accessToken.getAccessToken());
                        currentAccessToken = accessToken.getAccessToken();
                    }

                    // The sync interval is refreshed on every valid login, even when the token is
                    // unchanged. This keeps the stored interval in step with the server.
                    synchronizationPreferences.putInt("SyncIntervalTime_"+ Constants.USER_ID,accessToken.getSyncIntervalTime());
                    // User access token & user status valid
                    callback.onUserValid(accessToken);

                }
                else {
                    log.info(TAG + " checkUserAccessToken - AccessToken: "+accessToken.getUserStatus());
                    if(accessToken.getUserStatus().equals("Deleted")){
                        callback.onUserDeleted();
                    }
                    else if(accessToken.getUserStatus().equals("InValid")){
                        callback.onUserInvalid();
                    }
                    else if(accessToken.getUserStatus().equals("Locked")){
                        callback.onUserLocked();
                    }
                    else if(accessToken.getUserStatus().equals("DeviceNotVerified")){
                        callback.onUserDeviceNotVerified();
                    }
                    else {
                        callback.onUnknownError(accessToken);
                    }

                }
            }
            else {
                if(accessToken == null){
                    log.debug(TAG + " checkUserAccessToken - AccessToken is null");
                    callback.onUnknownError(Enumeration.AccessTokenErrors.TOKEN_NULL.getAccessTokenStatus());
                }
                else if(accessToken.getUserStatus() == null){
                    log.debug(TAG + " checkUserAccessToken - UserStatus is null");
                    callback.onUnknownError(Enumeration.AccessTokenErrors.USER_STATUS_NULL.getAccessTokenStatus());
                }
                // This runs after the more specific TOKEN_NULL or USER_STATUS_NULL call above.
                // Callers therefore receive a second onUnknownError carrying UNKNOWN_ERROR and
                // should tolerate repeated calls.
                callback.onUnknownError(Enumeration.AccessTokenErrors.UNKNOWN_ERROR.getAccessTokenStatus());
            }
        }
        catch (Exception ex)
        {
            log.error(TAG + " : checkUserAccessToken - error : " + android.util.Log.getStackTraceString(ex));
            callback.onUnknownError(Enumeration.AccessTokenErrors.UNKNOWN_ERROR.getAccessTokenStatus());
        }
    }


    /**
     * Logs out the given token. The outcome is only logged, and failures are swallowed, so callers
     * get no signal of success.
     */
    public void doLogoutFromApi(String accessToken)
    {
        try
        {
            String response = ApiHelper.makeAPiCall(APIPreperationKt.getJsonDataForLogoutFromApi(accessToken), ApiHelper.ApiUrl.LOGOUT_FROM_API,this.context);
            log.debug(TAG + "doLogoutFromApi : Expired Access Token Response: " + response);
        }
        catch (Exception ex)
        {
            log.error(TAG + " : doLogoutFromApi - error : " + android.util.Log.getStackTraceString(ex));
        }
    }


    /**
     * Maps a server picture onto UserProfilePicture columns. UserId always comes from
     * Constants.USER_ID, not from the server object.
     */
    private ContentValues insertUserProfilePictureDetails(UserProfilePicture userProfilePictureData){
        ContentValues userProfilePictureDetails = new ContentValues();
        userProfilePictureDetails.put("UserId",Constants.USER_ID);
        userProfilePictureDetails.put("ImageBlob",userProfilePictureData.getImageBlob());
        userProfilePictureDetails.put("ImageData",userProfilePictureData.getImageData());
        userProfilePictureDetails.put("IsDeleted",userProfilePictureData.isDeleted());
        userProfilePictureDetails.put("DeletedDate",userProfilePictureData.getDeletedDate());
        userProfilePictureDetails.put("CreatedDate",userProfilePictureData.getCreatedDate());
        userProfilePictureDetails.put("UpdatedDate",userProfilePictureData.getUpdatedDate());
        userProfilePictureDetails.put("GlobalTime",userProfilePictureData.getGlobalTime());
        userProfilePictureDetails.put("Source",userProfilePictureData.getSource());
        userProfilePictureDetails.put("UpdatedSource",userProfilePictureData.getUpdatedSource());
        return userProfilePictureDetails;
    }

    /**
     * Merges server pictures by Source. An existing row is overwritten only when the server
     * GlobalTime is strictly later. A new row is inserted only when the server copy is not marked
     * deleted.
     */
    private void insertUserProfilePicture(ArrayList<UserProfilePicture> userProfilePictureDataArrayList){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for( int i = 0; i < userProfilePictureDataArrayList.size(); i++){
            UserProfilePicture userProfilePictureData = userProfilePictureDataArrayList.get(i);
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from UserProfilePicture where Source = ?",new String[]{String.valueOf(userProfilePictureData.getSource())});
            if(cursor.getCount()>0 && cursor.moveToFirst()){
                // The stored GlobalTime may carry extra characters such as fractions. Cutting to
                // 19 characters keeps "yyyy-MM-ddTHH:mm:ss", for example "2020-01-02T03:04:05.123"
                // becomes "2020-01-02T03:04:05", so it parses with the same pattern as the server
                // value.
                String globalTime1  = (cursor.getString(cursor.getColumnIndex("GlobalTime"))).substring(0,19);
                String globalTime2 = userProfilePictureData.getGlobalTime();

                Date dateTime1 = null, dateTime2 = null;
                try {
                    dateTime1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime1);
                    dateTime2 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime2);
                }
                catch (ParseException e){
                    Log.e(TAG,"insertUserProfilePictureCount()",e);
                    log.error("insertUserProfilePictureCount() - ",e);
                }
                long result =  dateTime2.getTime() - dateTime1.getTime();
                // Equal timestamps leave the local row untouched. Only a strictly newer server
                // copy replaces it.
                if(result > 0 ){
                    ContentValues userProfilePictureDetails = insertUserProfilePictureDetails(userProfilePictureData);
                    sqLiteDatabase.update(sync_UserProfilePictureCount,userProfilePictureDetails,"Source = ?",new String[]{String.valueOf(userProfilePictureData.getSource())});
                }
            }
            else {
                // A deleted picture with no local row is skipped, so no deleted placeholder rows
                // are created.
                if(!userProfilePictureData.isDeleted()) {

                    ContentValues userProfilePictureDetails = insertUserProfilePictureDetails(userProfilePictureData);
                    sqLiteDatabase.insert(sync_UserProfilePictureCount, null, userProfilePictureDetails);
                }
            }
            cursor.close();
        }
    }

    /**
     * Repairs queued records whose MedicationName value is written without quotes. It wraps that
     * raw text, up to the next comma, in escaped quotes. The LIKE filter picks rows where the key
     * appears but the value is neither null nor already a quoted string.
     */
    private void removeInvalidMedicationNameData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%MedicationName%' AND RecordData not like '%\\\"MedicationName\\\":null%' AND RecordData not like '%\\\"MedicationName\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            // Rows are walked from last to first. Each row is rewritten with its own update by ID.
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                // Keeps the position of the last occurrence of the key in the record.
                while ((prevIndex = recordData.indexOf("\\\"MedicationName\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of MedicationName", ""+index);
                // 19 is the length of the escaped key text: backslash-quote (2), MedicationName
                // (14), backslash-quote (2) and the colon (1). The substring therefore starts
                // right at the value.
                String updatedString = recordData.substring(index + 19);
                Log.d("UpdatedRecord",updatedString);
                // The unquoted value is assumed to end at the next comma. The replace below
                // changes every occurrence of key plus that value, not only the last one.
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"MedicationName\\\":"+incorrectString, "\\\"MedicationName\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Same repair as for MedicationName, applied to the HowOftenTaken field.
     */
    private void removeInvalidHowOftenTakenData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%HowOftenTaken%' AND RecordData not like '%\\\"HowOftenTaken\\\":null%' AND RecordData not like '%\\\"HowOftenTaken\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"HowOftenTaken\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of HowOftenTaken", ""+index);
                // 18 is the length of the escaped key: 2 + 13 letters + 2 + the colon.
                String updatedString = recordData.substring(index + 18);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"HowOftenTaken\\\":"+incorrectString, "\\\"HowOftenTaken\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Same repair as for MedicationName, applied to the ReasonForTaking field.
     */
    private void removeInvalidReasonForTakingData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%ReasonForTaking%' AND RecordData not like '%\\\"ReasonForTaking\\\":null%' AND RecordData not like '%\\\"ReasonForTaking\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"ReasonForTaking\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d(TAG, "Index of ReasonForTaking :"+ index);
                // 20 is the length of the escaped key: 2 + 15 letters + 2 + the colon.
                String updatedString = recordData.substring(index + 20);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"ReasonForTaking\\\":"+incorrectString, "\\\"ReasonForTaking\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }


    /**
     * Same repair as for MedicationName, applied to the Note field. The first LIKE matches any
     * record containing the text "Note" anywhere.
     */
    private void removeInvalidNoteData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%Note%' AND RecordData not like '%\\\"Note\\\":null%' AND RecordData not like '%\\\"Note\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"Note\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of Note", ""+index);
                // 9 is the length of the escaped key: 2 + 4 letters + 2 + the colon.
                String updatedString = recordData.substring(index + 9);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"Note\\\":"+incorrectString, "\\\"Note\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Same repair as for MedicationName, applied to the Comment field.
     */
    private void removeInvalidCommentData(String AccountEmail){
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM SynchronizationQueue where RecordData like '%Comment%' AND RecordData not like '%\\\"Comment\\\":null%' AND RecordData not like '%\\\"Comment\\\":\\\"%'",null);
        if(cursor.getCount()>0){
            cursor.moveToLast();
            while(!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int recordId = cursor.getInt(cursor.getColumnIndex("ID"));

                Log.d("RecordData : ", recordData + " ID : "+recordId);

                int prevIndex = -1;
                int index = 0;
                while ((prevIndex = recordData.indexOf("\\\"Comment\\\":",prevIndex+1)) != -1){
                    System.out.println(prevIndex);
                    index = prevIndex;
                }
                Log.d("Index of Comment", ""+index);
                // 12 is the length of the escaped key: 2 + 7 letters + 2 + the colon.
                String updatedString = recordData.substring(index + 12);
                Log.d("UpdatedRecord",updatedString);
                String incorrectString = updatedString.substring(0,updatedString.indexOf(","));
                Log.d("incorrectString",incorrectString);
                String finalString = recordData.replace("\\\"Comment\\\":"+incorrectString, "\\\"Comment\\\":\\\""+incorrectString+"\\\"");
                Log.d("FinalString",finalString);
                ContentValues contentValues = new ContentValues();
                contentValues.put("RecordData",finalString);
                sqLiteDatabase.update("SynchronizationQueue",contentValues,"ID = ?", new String[]{String.valueOf(recordId)});
                cursor.moveToPrevious();
            }
        }
    }

    /**
     * Builds local SleepDetails copies from server objects. Dates are normalised to the dash
     * date-time pattern without 'T', and GlobalTime is cut to 19 characters. Fields that are null
     * on the server stay unset.
     */
    private ArrayList<SleepDetails> parseSleepDetailMeasurementsFromJSONData(ArrayList<SleepDetails> sleepDetailMeasurements){
        ArrayList<SleepDetails> sleepDetailJsonSerialized = new ArrayList<>();
        for(SleepDetails sleepDetailMeasurementValueServerResponse:sleepDetailMeasurements){
            Date sleepDetailGlobaltime = null,sleepDetailCreatedDate = null;
            SleepDetails sleepDetailMeasurementValue = new SleepDetails();
            sleepDetailMeasurementValue.setUserId(Constants.USER_ID);
            sleepDetailMeasurementValue.setSleepDetailId(sleepDetailMeasurementValueServerResponse.getSleepDetailId());
            sleepDetailMeasurementValue.setSleepMasterId(sleepDetailMeasurementValueServerResponse.getSleepMasterId());
            if(sleepDetailMeasurementValueServerResponse.getDatetime() != null) {
                try{
                    // A 'T' in the text selects the ISO-style pattern. Otherwise the
                    // space-separated pattern is used, so both server formats are accepted.
                    sleepDetailGlobaltime =  (sleepDetailMeasurementValueServerResponse
                            .getDatetime()
                            .indexOf('T') != -1) ?
                            FORMATTER_HELPER.getDfymdthmssDash()
                                    .parse(sleepDetailMeasurementValueServerResponse.getDatetime()):
                            FORMATTER_HELPER.getDfymdhmsDash().
                                    parse(sleepDetailMeasurementValueServerResponse.getDatetime());
                }
                catch (Exception ex){
                    Log.e(TAG,"parseSleepDetailMeasurementsFromJSONData : getDatetime : "+sleepDetailMeasurementValueServerResponse.getDatetime());
                    log.error(TAG+"parseSleepDetailMeasurementsFromJSONData : getDatetime : "+sleepDetailMeasurementValueServerResponse.getDatetime()+ex);
                }
                sleepDetailMeasurementValue.setDatetime(FORMATTER_HELPER.getDfymdhmsDash().format(sleepDetailGlobaltime));
            }
            sleepDetailMeasurementValue.setByteValue(sleepDetailMeasurementValueServerResponse.getByteValue());
            sleepDetailMeasurementValue.setSleepMode(sleepDetailMeasurementValueServerResponse.getSleepMode());
            sleepDetailMeasurementValue.setDeviceId(sleepDetailMeasurementValueServerResponse.getDeviceId());
            if(sleepDetailMeasurementValueServerResponse.getCreatedDate() != null) {
                try {
                    // Uses the same 'T' test as Datetime, so CreatedDate accepts either server
                    // format.
                    sleepDetailCreatedDate =  (sleepDetailMeasurementValueServerResponse
                            .getCreatedDate()
                            .indexOf('T') != -1) ?
                            FORMATTER_HELPER.getDfymdthmssDash()
                                    .parse(sleepDetailMeasurementValueServerResponse.getCreatedDate()):
                            FORMATTER_HELPER.getDfymdhmsDash().
                                    parse(sleepDetailMeasurementValueServerResponse.getCreatedDate());
                }
                catch (Exception ex){
                    Log.e(TAG,"parseSleepDetailMeasurementsFromJSONData : getCreatedDate : "+sleepDetailMeasurementValueServerResponse.getCreatedDate());
                    log.error(TAG+"parseSleepDetailMeasurementsFromJSONData : getCreatedDate : "+sleepDetailMeasurementValueServerResponse.getCreatedDate()+ex);
                }
                sleepDetailMeasurementValue.setCreatedDate(FORMATTER_HELPER.getDfymdhmsDash().format(sleepDetailCreatedDate));
            }
            if (sleepDetailMeasurementValueServerResponse.getGlobalTime() != null){
                // Keeps only "yyyy-MM-ddTHH:mm:ss". For example, "2021-05-06T07:08:09.5+00:00"
                // becomes "2021-05-06T07:08:09".
                sleepDetailMeasurementValue.setGlobalTime(sleepDetailMeasurementValueServerResponse.getGlobalTime().substring(0,19));
            }
            if (sleepDetailMeasurementValueServerResponse.getSource() != null){
                sleepDetailMeasurementValue.setSource(sleepDetailMeasurementValueServerResponse.getSource());
            }
            sleepDetailJsonSerialized.add(sleepDetailMeasurementValue);
        }
        return sleepDetailJsonSerialized;
    }

    /**
     * Returns true only when the server time is strictly later than the database time. Equal times
     * return false.
     */
    private boolean compareGlobalTime(String globalTimeFromDB,String globalTimeFromServer){
        Date globalTime1FromDB = null,globalTime2FromServer = null;
        try {
            globalTime1FromDB  = FORMATTER_HELPER.getDfymdthmssDash().parse(globalTimeFromDB);
            globalTime2FromServer = FORMATTER_HELPER.getDfymdthmssDash().parse(globalTimeFromServer);
        }
        catch (Exception e){
            log.error(TAG+"compareGlobalTime"+e);
        }
        return globalTime2FromServer.getTime() - globalTime1FromDB.getTime() > 0;
    }

}
