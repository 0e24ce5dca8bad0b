/*
 * Reads and writes device catalogue rows and per-user device pairings (relationship rows and the
 * details rows attached to them) in an encrypted SQLite store reached through the DatabaseManager
 * singleton. Readers map cursor columns onto Device, DeviceClientRelationship and
 * DeviceClientDetails objects. Writers stamp a Source identifier and timestamps, save the row,
 * release their connection, and only then call the matching history method, which reads the saved
 * row back so the queued copy reflects what was stored. Static state in Constants sets the scope:
 * USER_ID picks the user for counters, trust changes and the joined device queries, while IS_CLOUD
 * and IS_GUEST decide whether history is queued. Most methods catch and log failures through both
 * Android Log and SLF4J, returning null, 0 or an empty value instead of throwing.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.CloudUUID;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads and writes the Devices, DeviceClientRelationship, DeviceClientDetails and
 * ObbetiaDevices tables. Each method opens and closes its own connection through DatabaseManager.
 * Relationship and details writes queue a JSON copy of the row into SynchronizationQueue.
 */
public class DeviceDataHelper {

	/**
	 * Tag for android.util.Log; because it is static, the static getDevice can use it, which it
	 * cannot do with the instance logger below.
	 */
	private static final String TAG = "DeviceDataHelper";
	/**
	 * SLF4J logger written next to each Android Log.e call in the instance methods' catch blocks;
	 * as an instance field it is out of reach of the static getDevice.
	 */
	private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);
	
	/**
	 * Supplies the per-user record counters whose values become the numeric tail of new Source
	 * identifiers.
	 */
	private CommonDataHelper commonDataHelper = null;
	/**
	 * Context handed to CommonDataHelper.getJSONString when a row is serialised for the
	 * synchronization queue.
	 */
	private Context mContext;
	
	/**
	 * Builds the CommonDataHelper from the same context, so counters and JSON serialisation work
	 * against one application context.
	 */
	public DeviceDataHelper(Context context){

		mContext = context;

		commonDataHelper = new CommonDataHelper(mContext);
		
	}

	/**
	 * Lists catalogue devices whose ShowDevice column is 1. Rows are grouped by DeviceName, so
	 * each name yields one Device; with grouping and no aggregate, SQLite takes the other columns
	 * from one row of each group. No order is requested. There is no try block, so a query error
	 * propagates to the caller.
	 */
	public ArrayList<Device> getDeviceData(){

        ArrayList<Device> lstDevice=new ArrayList<>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The fifth argument, DeviceName, is the group-by clause; an empty column array selects
        // every column, as null would.
        Cursor cursor = database.query("Devices", new String[]{},
                "ShowDevice=?",
                new String[] { "1" },
                "DeviceName",
                null,
                null);

		// An empty result skips the loop, so the method returns an empty list rather than null.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){

                Device device = new Device();

                device.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
                device.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
                device.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
                device.setNoOfSupportedUsers(cursor.getInt(cursor.getColumnIndex("NoOfSupportedUsers")));
				
				lstDevice.add(device);
				cursor.moveToNext();
			}
		}
		// The cursor is closed before the connection is released, the same order the finally
		// blocks elsewhere use.
		cursor.close();

        DatabaseManager.getInstance().closeDatabase();

		return lstDevice;
	}

	/**
	 * Inserts a new pairing row for the given relationship, gives it a freshly built Source, and
	 * queues a history copy. The counter is read before this method opens its connection. The
	 * generated Source is also written back onto the caller's object.
	 */
	public void insertIntoDeviceClientRelationship(DeviceClientRelationship relationship) {

		// The counter is scoped to the current USER_ID and read from the relationship table
		// through its UserId column; Utilities.getRecordNumber turns it into the number part of
		// the Source.
		int lastCounter = commonDataHelper.getCounterForTable(Constants.USER_ID, "DeviceClientRelationship", "UserId");

        // Stays 0 if anything before the insert throws. SQLiteDatabase.insert returns -1 when the
        // row cannot be written, so the history call may receive 0, -1 or the new row id.
        long deviceClientRelationship = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            // Source is built from the app prefix, the app device id, the literal DCR marker and
            // the record number. The update path later relies on finding DCR inside this value.
            relationship.setSource(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DCR" + Utilities.getRecordNumber(lastCounter));

            ContentValues content = new ContentValues();

            content.put("UserId", relationship.getUserId());
            content.put("DeviceId", relationship.getDeviceId());
            content.put("UDID", relationship.getUdid());
            content.put("DeviceName", relationship.getDeviceName());
            content.put("RSSI", relationship.getRssi());
            content.put("ScaleFirmwareVersion", relationship.getScaleVersion());
            content.put("BTFirmwareVersion", relationship.getFirmwareVersion());
            content.put("BetteryLevel", relationship.getBetteryLevel());
            content.put("Unit", relationship.getDeviceUnit());
            content.put("NoOfCreatedUsers", relationship.getNoOfUsers());
            content.put("AdvPackagesTimeInterval", relationship.getAdvPackagesTimeInterval());
            content.put("TXPower", relationship.getTxPower());
            content.put("UserDetectionLimit", relationship.getUserDetectionLimits());
            // The boolean goes through ContentValues and is stored as 1 or 0; readers turn
            // IsTrusted back into a boolean with a greater-than-zero test.
            content.put("IsTrusted", relationship.isTrusted());
            // CreatedDate and UpdatedDate share one dash-separated date-time format. GlobalTime
            // uses a separate format and passes true to getDateFormatting.
            content.put("CreatedDate", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
            content.put("UpdatedDate", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
            content.put("GlobalTime", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            // On a new row, Source and UpdatedSource start out equal; later updates change only
            // UpdatedSource.
            content.put("Source", relationship.getSource());
            content.put("UpdatedSource", relationship.getSource());
            content.put("OptionalDeviceName", relationship.getOptionalDeviceName());

            // The row id that insert returns is what the history step uses to find the row again.
            deviceClientRelationship = database.insert("DeviceClientRelationship", null, content);

            Log.d(TAG, "Device Address: " + relationship.getUdid() + ", Optional Name: " + relationship.getOptionalDeviceName());

        } catch (Exception e) {
            Log.e(TAG, "insertIntoDeviceClientRelationship()", e);
            log.error("insertIntoDeviceClientRelationship() - ", e);
        } finally {

            // The connection is released before the history call below, which opens its own.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

            // This runs in finally, so it is attempted even when the insert threw. With an id of 0
            // or -1, the lookup by ID decides whether anything is queued.
            insertIntoDeviceClientRelationshipHistory(deviceClientRelationship);

        }

	}

	/**
	 * Overwrites the pairing row with the given ID, refreshes UpdatedSource, then queues a history
	 * copy. The Source column itself is never changed here.
	 */
	public void updateDeviceClientRelationship(DeviceClientRelationship relationship) {

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            // A null or empty Source skips the update entirely, yet the history call in finally
            // still runs for relationship.getId().
            String relationshipSource = relationship.getSource();

            if (!TextUtils.isEmpty(relationshipSource)) {

                // Keeps the stored Source from DCR onward and puts the current app prefix and
                // device id in front. For example, a Source ending in DCR0007 gives an
                // UpdatedSource that also ends in DCR0007. If DCR is absent, indexOf returns -1,
                // substring throws, and the catch below logs it without updating the row.
                relationship.setUpdatedSource(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + relationshipSource.substring(relationshipSource.indexOf("DCR")));

                ContentValues content = new ContentValues();

                content.put("UserId", relationship.getUserId());
                content.put("DeviceId", relationship.getDeviceId());
                content.put("UDID", relationship.getUdid());
                content.put("DeviceName", relationship.getDeviceName());
                content.put("RSSI", relationship.getRssi());
                content.put("ScaleFirmwareVersion", relationship.getScaleVersion());
                content.put("BTFirmwareVersion", relationship.getFirmwareVersion());
                content.put("BetteryLevel", relationship.getBetteryLevel());
                content.put("Unit", relationship.getDeviceUnit());
                content.put("NoOfCreatedUsers", relationship.getNoOfUsers());
                content.put("AdvPackagesTimeInterval", relationship.getAdvPackagesTimeInterval());
                content.put("TXPower", relationship.getTxPower());
                content.put("UserDetectionLimit", relationship.getUserDetectionLimits());
                content.put("OptionalDeviceName", relationship.getOptionalDeviceName());
                content.put("IsTrusted", relationship.isTrusted());
                // The keys updatedDate and updatedSource differ in letter case from the insert
                // path; SQLite column names are case-insensitive, so they address the same
                // columns.
                content.put("updatedDate", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(new Date()));
                content.put("GlobalTime", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
                content.put("updatedSource", relationship.getUpdatedSource());

                // Matches on ID only. UserId and DeviceId are rewritten from the object, so this
                // call can move a pairing to another user or device.
                database.update("DeviceClientRelationship", content, "ID=?", new String[]{String.valueOf(relationship.getId())});

                Log.d(TAG, "Device Address: " + relationship.getUdid() + ", Optional Name: " + relationship.getOptionalDeviceName());
            }

        } catch (Exception e) {
            Log.e(TAG, "updateDeviceClientRelationship()", e);
            log.error("updateDeviceClientRelationship() - ", e);
        } finally {

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

            // Queues the row as it reads after the update, or unchanged if the update was skipped
            // or failed.
            insertIntoDeviceClientRelationshipHistory(relationship.getId());
        }
	}

	/**
	 * Serialises the relationship row with the given ID into one SynchronizationQueue entry tagged
	 * with the current USER_ID and the table name. An id that matches no row queues nothing.
	 */
	public void insertIntoDeviceClientRelationshipHistory(long id){

		// History is skipped only for a guest who is not in cloud mode; with IS_CLOUD true it is
		// queued whatever IS_GUEST holds.
		if(!Constants.IS_CLOUD && Constants.IS_GUEST)
			return;
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            // Reads every column so that the JSON carries the full row.
            cursor = database.query("DeviceClientRelationship",
                    new String[]{},
                    "ID=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null);


            if (cursor.getCount() > 0) {

                // The cursor is passed as the query returned it; there is no move to the first row
                // here.
                String json = CommonDataHelper.getJSONString(mContext, cursor);

                ContentValues content = new ContentValues();

                content.put("UserId", Constants.USER_ID);
                content.put("TableName", "DeviceClientRelationship");
                content.put("RecordData", json);

                // The queue insert runs on this method's own connection, which finally releases
                // after the cursor is closed.
                database.insert("SynchronizationQueue", null, content);
            }

        } catch (Exception e) {

            Log.e(TAG, "insertIntoDeviceClientRelationshipHistory()", e);
            log.error("insertIntoDeviceClientRelationshipHistory() - ", e);

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

	}

	/**
	 * Returns the newest trusted, non-deleted pairing of this user with this catalogue device, or
	 * null when there is none or the query fails. Newest means highest ID, and the limit of 1
	 * keeps only that row. For example, if rows with IDs 4 and 9 both match, the row with ID 9
	 * comes back.
	 */
	public DeviceClientRelationship getDeviceClientRelationshipForUserId(int userId, int deviceId) {

		DeviceClientRelationship relationship = null;

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

        try {

            cursor = database.query("DeviceClientRelationship",
                    null,
                    "UserId=? AND DeviceId=? AND IsDeleted=0 AND IsTrusted=1",
                    new String[]{String.valueOf(userId), String.valueOf(deviceId)},
                    null,
                    null,
                    "ID DESC",
                    "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                relationship = new DeviceClientRelationship();

                relationship.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                relationship.setRssi(cursor.getInt(cursor.getColumnIndex("RSSI")));
                relationship.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("BTFirmwareVersion")));
                relationship.setScaleVersion(cursor.getInt(cursor.getColumnIndex("ScaleFirmwareVersion")));
                relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                // Unit is read as an int here, whereas the catalogue table's Unit is read as a
                // string in getDeviceData.
                relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                relationship.setAdvPackagesTimeInterval(cursor.getInt(cursor.getColumnIndex("AdvPackagesTimeInterval")));
                relationship.setTxPower(cursor.getInt(cursor.getColumnIndex("TXPower")));
                relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimit")));
                relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                // IsTrusted is stored as an integer, and any positive value counts as trusted.
                relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) > 0);
            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipForUserId()", e);
            log.error("getDeviceClientRelationshipForUserId() - ", e);
            // Returning from catch still runs finally, so the cursor and connection are released
            // before null reaches the caller.
            return null;
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

		return relationship;

	}
	
	/**
	 * Returns the newest non-deleted pairing of the user, trusted or not, whose DeviceName matches
	 * the prefix pattern, or null. Given ABCD-12, the pattern is ABCD%; SQLite LIKE ignores case
	 * for ASCII letters, so abcd-99 also matches. A null name, or one shorter than four
	 * characters, throws inside the try and yields null.
	 */
	public DeviceClientRelationship getDeviceClientRelationshipForUserId(int userId, String  optionalDeviceName) {

		DeviceClientRelationship relationship = null;

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

        try {

            // Matches on the first four characters of the device name
            cursor = database.query("DeviceClientRelationship",
                    null,
                    "UserId=? AND DeviceName like ? AND IsDeleted=0",
                    new String[]{String.valueOf(userId), optionalDeviceName.substring(0, 4) + "%"},
                    null,
                    null,
                    "ID DESC",
                    "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                relationship = new DeviceClientRelationship();

                relationship.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                relationship.setRssi(cursor.getInt(cursor.getColumnIndex("RSSI")));
                relationship.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("BTFirmwareVersion")));
                relationship.setScaleVersion(cursor.getInt(cursor.getColumnIndex("ScaleFirmwareVersion")));
                relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                relationship.setAdvPackagesTimeInterval(cursor.getInt(cursor.getColumnIndex("AdvPackagesTimeInterval")));
                relationship.setTxPower(cursor.getInt(cursor.getColumnIndex("TXPower")));
                relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimit")));
                relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) > 0);

            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipForUserId()", e);
            log.error("getDeviceClientRelationshipForUserId() - ", e);
            return null;
        } finally {

            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

		return relationship;

	}

	/**
	 * Returns the Source of the non-deleted pairing row with this ID, an empty string when there
	 * is no such row, or null when the query throws. A stored NULL Source also comes back as null.
	 * insertDeviceClientDetailsHistory uses it to attach the parent's Source.
	 */
	public String getSourceFromDeviceClientRelationship(int id) {

	    String source = "";

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

		try {

            cursor = database.query("DeviceClientRelationship",
                    null,
                    "ID=? AND IsDeleted=0",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    "ID DESC",
                    "1");

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                source = cursor.getString(cursor.getColumnIndex("Source"));

            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipForUserId()", e);
            log.error("getDeviceClientRelationshipForUserId() - ", e);
            return null;
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

		return source;

	}

	/**
	 * Looks up the newest non-deleted pairing of the user whose UDID equals udid exactly, trusted
	 * or not. When no row matches, it returns a new, empty DeviceClientRelationship instead of
	 * null; null comes back only when the query throws. Callers must therefore tell an empty
	 * object from a found one by its fields.
	 */
	public DeviceClientRelationship getDeviceClientRelationshipOnUserId(int userId, String udid) {
		
		// Created up front so that the no-match path returns a non-null object.
		DeviceClientRelationship relationship = new DeviceClientRelationship();
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

		try {

            cursor = database.query("DeviceClientRelationship",
                    null,
                    "UserId=? AND UDID=? AND IsDeleted=0",
                    new String[]{String.valueOf(userId), udid},
                    null,
                    null,
                    "ID DESC",
                    "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                relationship = new DeviceClientRelationship();

                relationship.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                relationship.setRssi(cursor.getInt(cursor.getColumnIndex("RSSI")));
                relationship.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("BTFirmwareVersion")));
                relationship.setScaleVersion(cursor.getInt(cursor.getColumnIndex("ScaleFirmwareVersion")));
                relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                relationship.setAdvPackagesTimeInterval(cursor.getInt(cursor.getColumnIndex("AdvPackagesTimeInterval")));
                relationship.setTxPower(cursor.getInt(cursor.getColumnIndex("TXPower")));
                relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimit")));
                relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) > 0);

            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipForUserId()", e);
            log.error("getDeviceClientRelationshipForUserId() - ", e);
            return null;
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }
		
		return relationship;
		
	}
	
	/**
	 * Lists every non-deleted pairing of the user with this catalogue device, trusted and
	 * untrusted, newest ID first, including GlobalTime. Returns an empty list when nothing matches
	 * and null when the query fails.
	 */
	public List<DeviceClientRelationship> getAllDeviceClientRelationshipForUserId(int userId, int deviceId) {
		List<DeviceClientRelationship> relationships = new ArrayList<>();
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

        try {

            cursor = database.query("DeviceClientRelationship",
                    null,
                    "UserId=? AND DeviceId=? AND IsDeleted=0",
                    new String[]{String.valueOf(userId), String.valueOf(deviceId)},
                    null,
                    null,
                    "ID DESC");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    DeviceClientRelationship relationship = new DeviceClientRelationship();

                    relationship.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                    relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                    relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                    relationship.setRssi(cursor.getInt(cursor.getColumnIndex("RSSI")));
                    relationship.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("BTFirmwareVersion")));
                    relationship.setScaleVersion(cursor.getInt(cursor.getColumnIndex("ScaleFirmwareVersion")));
                    relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                    relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                    relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                    relationship.setAdvPackagesTimeInterval(cursor.getInt(cursor.getColumnIndex("AdvPackagesTimeInterval")));
                    relationship.setTxPower(cursor.getInt(cursor.getColumnIndex("TXPower")));
                    relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimit")));
                    relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                    relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) > 0);
                    relationship.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));


                    relationships.add(relationship);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipForUserId()", e);
            log.error("getDeviceClientRelationshipForUserId() - ", e);
            return null;
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }
		
		return relationships;

	}
	
	/**
	 * Joins each non-deleted pairing of the user with its non-deleted details rows. A pairing
	 * therefore appears once per details row, and a pairing with no details row does not appear at
	 * all. ifnull treats a NULL IsDeleted on either side as 0. No order is requested, and the
	 * selected UUID is not copied into the objects.
	 */
	public List<DeviceClientRelationship> getAllDeviceClientRelationshipForUserId(int userId) {
		
		List<DeviceClientRelationship> relationships = new ArrayList<>();
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

        try {

            // ID, Source and IsTrusted are taken from the relationship side through the dcr alias,
            // so the objects carry the pairing's values rather than the details row's.
            cursor = database.rawQuery(

                    "SELECT dcr.ID, UserId, DeviceId, UDID, DeviceName, RSSI, ScaleFirmwareVersion, " +
                            "BTFirmwareVersion, BetteryLevel, Unit, NoOfCreatedUsers, AdvPackagesTimeInterval, TXPower, " +
                            "UserDetectionLimit, OptionalDeviceName,dcr.Source,dcr.IsTrusted, UUID  FROM DeviceClientRelationship dcr join " +
                            "DeviceClientDetails dcd on dcr.ID = dcd.DeviceClientRelationshipID Where UserId = ? " +
                            " and ifnull(dcr.IsDeleted,0) = 0  and ifnull(dcd.IsDeleted,0) = 0",

                    new String[]{String.valueOf(userId)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    DeviceClientRelationship relationship = new DeviceClientRelationship();

                    relationship.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                    relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                    relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                    relationship.setRssi(cursor.getInt(cursor.getColumnIndex("RSSI")));
                    relationship.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("BTFirmwareVersion")));
                    relationship.setScaleVersion(cursor.getInt(cursor.getColumnIndex("ScaleFirmwareVersion")));
                    relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                    relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                    relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                    relationship.setAdvPackagesTimeInterval(cursor.getInt(cursor.getColumnIndex("AdvPackagesTimeInterval")));
                    relationship.setTxPower(cursor.getInt(cursor.getColumnIndex("TXPower")));
                    relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimit")));
                    relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                    relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) > 0);

                    relationships.add(relationship);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipForUserId()", e);
            log.error("getDeviceClientRelationshipForUserId() - ", e);
            return null;
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }
		
		return relationships;

	}

	/**
	 * Inserts a details row for a pairing with a new Source built around the DCD marker, then
	 * queues its history copy. The counter comes from getCounterForDeviceClientDetail for the
	 * current USER_ID, keyed by the DeviceClientRelationshipID column.
	 */
	public void insertIntoDeviceClientDetails(DeviceClientDetails details) {

		int lastCounter = commonDataHelper.getCounterForDeviceClientDetail(Constants.USER_ID, "DeviceClientDetails", "DeviceClientRelationshipID");

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Stays 0 if the insert is never reached, becomes -1 if insert fails, and otherwise holds
        // the new row id passed to the history call.
        long deviceClientDetailId = 0;

		try {

            // Follows the same pattern as relationship Sources but with DCD, which
            // updateDeviceClientDetails later searches for.
            details.setSource(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DCD" + Utilities.getRecordNumber(lastCounter));

            ContentValues content = new ContentValues();

            content.put("DeviceClientRelationshipID", details.getDeviceClientRelationshipId());
            content.put("UUID", details.getUuid());
            content.put("Initial", details.getInitial());
            content.put("DOB", details.getDob());
            content.put("Height", details.getHeight());
            content.put("Gender", details.getGender());
            content.put("ActivityLevel", details.getActivityLevel());
            content.put("Status", details.getStatus());
            // CreatedDate and UpdatedDate are formatted directly with getDfymdhmsDash, while the
            // relationship insert formats them through getDateFormatting.
            content.put("CreatedDate",  com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(new Date()));
            content.put("UpdatedDate", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(new Date()));
            content.put("GlobalTime", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            content.put("Source", details.getSource());
            content.put("UpdatedSource", details.getSource());
            content.put("OldUUID", details.getOldUuid());
            content.put("OfflineUser", details.isOfflineUser());
            // Unlike the update path, Weight, BF, UserIndex and ConsentCode are all written
            // unconditionally on insert.
            content.put("Weight", details.getWeight());
            content.put("BF", details.getBf());
            content.put("UserIndex", details.getUserIndex());
            content.put("ConsentCode", details.getConsentCode());
            content.put("DatabaseChangeIncrement", details.getDatabaseChangeIncrement());

			deviceClientDetailId = database.insert("DeviceClientDetails", null, content);

		} catch (Exception e) {
			Log.e(TAG, "insertIntoDeviceClientDetails()", e);
			log.error("insertIntoDeviceClientDetails() - ", e);
		} finally {

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

            // This runs in finally, so history is attempted even after a failed insert.
            insertDeviceClientDetailsHistory(deviceClientDetailId);

        }
	}
	
	/**
	 * Works as an upsert keyed on the details ID. When no row has that ID, a non-deleted object is
	 * inserted through insertIntoDeviceClientDetails; otherwise the row is overwritten, IsDeleted
	 * included, so soft deletes also go through here. In both cases a history copy for
	 * details.getId() is attempted at the end.
	 */
	public void updateDeviceClientDetails(DeviceClientDetails details) {

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            cursor = database.query("DeviceClientDetails",
                    new String[]{},
                    "ID=?",
                    new String[]{String.valueOf(details.getId())},
                    null,
                    null,
                    null);

            // An empty cursor makes moveToFirst return false, which selects the insert branch.
            if (cursor != null) {
                if (!cursor.moveToFirst() || cursor.getCount() <= 0) {

                    // A deleted object with no stored row is dropped without an insert. Otherwise
                    // the insert opens its own connection while this one is still open and queues
                    // its own history entry for the new row id.
                    if (!details.isDeleted())
                        insertIntoDeviceClientDetails(details);

                } else {

                    String detailsSource = details.getSource();

                    // Same rule as the relationship update: the stored suffix from DCD onward gets
                    // the current prefix. A null Source, or one without DCD, throws, and the catch
                    // logs it without updating the row.
                    details.setUpdatedSource(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + detailsSource.substring(detailsSource.indexOf("DCD")));

                    ContentValues content = new ContentValues();

                    content.put("DeviceClientRelationshipID", details.getDeviceClientRelationshipId());
                    content.put("UUID", details.getUuid());
                    content.put("Initial", details.getInitial());
                    content.put("DOB", details.getDob());
                    content.put("Height", details.getHeight());
                    content.put("Gender", details.getGender());
                    content.put("ActivityLevel", details.getActivityLevel());
                    content.put("Status", details.getStatus());
                    content.put("OldUUID", details.getOldUuid());
                    content.put("OfflineUser", details.isOfflineUser());
                    content.put("UpdatedDate", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(new Date()));
                    content.put("GlobalTime", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
                    content.put("updatedSource", details.getUpdatedSource());
                    content.put("IsDeleted", details.isDeleted());
                    // Weight and BF are not part of this update, so their stored values are kept.
                    content.put("DatabaseChangeIncrement", details.getDatabaseChangeIncrement());

                    // UserIndex and ConsentCode are overwritten only when both are positive. For
                    // example, UserIndex 2 with ConsentCode 0 leaves both stored values unchanged.
                    if (details.getUserIndex() > 0 && details.getConsentCode() > 0) {
                        content.put("UserIndex", details.getUserIndex());
                        content.put("ConsentCode", details.getConsentCode());
                    }


                    database.update("DeviceClientDetails", content, "ID=?", new String[]{String.valueOf(details.getId())});

                }
            }

        } catch (Exception e) {
            Log.e(TAG, "updateDeviceClientDetails()", e);
            log.error("updateDeviceClientDetails() - ", e);
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

            // After the insert branch, this looks up the caller's ID, which had no row before the
            // insert; the insert has already queued a copy under the new row's id.
            insertDeviceClientDetailsHistory(details.getId());

        }
	}
	
	/**
	 * Queues the details row with the given ID into SynchronizationQueue, extended with the Source
	 * of its parent pairing. The same guest and cloud rule as the relationship history applies.
	 */
	public void insertDeviceClientDetailsHistory(long id){

        if(!Constants.IS_CLOUD && Constants.IS_GUEST)
            return;
        
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            // Passing null for the columns selects every column, as the empty array does in the
            // relationship history.
            cursor = database.query("DeviceClientDetails",
                    null,
                    "ID=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null);
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // This nested lookup opens and releases its own connection while this method's
                // connection is open. It yields an empty string if the parent row is missing or
                // deleted, and null if the lookup throws; string concatenation below then writes
                // the text null.
                String recordSource = getSourceFromDeviceClientRelationship(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipID")));
                String json = CommonDataHelper.getJSONString(mContext, cursor);

                // Drops the last character of the JSON, then appends a comma, one more field and a
                // closing brace. In the Java literal, each \\\" produces a backslash followed by a
                // quote, so the added field is written with escaped quotes. For example, with
                // parent source S the tail becomes ,\"DeviceClientRelationshipSource\":\"S\"}.
                json = json.substring(0, json.length() - 1) + ",";
                json += "\\\"DeviceClientRelationshipSource\\\":\\\"" + recordSource + "\\\"}";

                ContentValues content = new ContentValues();

                content.put("UserId", Constants.USER_ID);
                content.put("TableName", "DeviceClientDetails");
                content.put("RecordData", json);

                database.insert("SynchronizationQueue", null, content);

            }

        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientDetailsHistory()", e);
            log.error("insertDeviceClientDetailsHistory() - ", e);
        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }
	
	/**
	 * Returns the newest non-deleted details row of a pairing ID. An absent row yields an empty
	 * DeviceClientDetails rather than null; null comes back only on a query failure.
	 */
	public DeviceClientDetails getDeviceClientDetailsOnRelationshipId(int id){
		// Created up front so that the no-match path returns a non-null object.
		DeviceClientDetails details = new DeviceClientDetails();
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;

        try {

            cursor = database.query("DeviceClientDetails",
                    null,
                    "DeviceClientRelationshipID=? AND IsDeleted=0",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    "ID DESC",
                    "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                details = new DeviceClientDetails();

                details.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                details.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipID")));
                details.setUuid(cursor.getInt(cursor.getColumnIndex("UUID")));
                details.setInitial(cursor.getString(cursor.getColumnIndex("Initial")));
                details.setDob(cursor.getString(cursor.getColumnIndex("DOB")));
                details.setHeight(cursor.getInt(cursor.getColumnIndex("Height")));
                details.setGender(cursor.getInt(cursor.getColumnIndex("Gender")));
                details.setActivityLevel(cursor.getInt(cursor.getColumnIndex("ActivityLevel")));
                details.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
                details.setOldUuid(cursor.getInt(cursor.getColumnIndex("OldUUID")));
                details.setOfflineUser(cursor.getInt(cursor.getColumnIndex("OfflineUser")) > 0);
                details.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                // Weight and BF are read as doubles, unlike the integer fields around them.
                details.setWeight(cursor.getDouble(cursor.getColumnIndex("Weight")));
                details.setBf(cursor.getDouble(cursor.getColumnIndex("BF")));
                details.setUserIndex(cursor.getInt(cursor.getColumnIndex("UserIndex")));
                details.setConsentCode(cursor.getInt(cursor.getColumnIndex("ConsentCode")));
                details.setDatabaseChangeIncrement(cursor.getInt(cursor.getColumnIndex("DatabaseChangeIncrement")));

            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientDetailsOnRelationshipId()", e);
            log.error("getDeviceClientDetailsOnRelationshipId() - ", e);
            return null;
        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

		return details;
		
	}
	
	/**
	 * Returns the UUID from the first row of the user's pairing-to-details join, or 0 when no row
	 * exists or the query fails. There is no ORDER BY and no IsDeleted filter, so with several
	 * rows SQLite decides which row comes first, and deleted rows can supply the value.
	 */
	public int GetUuidIfAlreadyExists(int userId){

	    int uuid = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            cursor = database.rawQuery("SELECT UUID FROM DeviceClientRelationship dcr join DeviceClientDetails dcd on dcr.ID = dcd.DeviceClientRelationshipID Where UserId = ?",
                    new String[]{String.valueOf(userId)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                uuid = cursor.getInt(cursor.getColumnIndex("UUID"));

            }

        } catch (Exception e) {
            Log.e(TAG, "GetUuidIfAlreadyExists()", e);
            log.error("GetUuidIfAlreadyExists() - ", e);
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

		return uuid;
		
	}
	
	/**
	 * Counts this user's pairings, other than relationshipId, whose OptionalDeviceName equals the
	 * given name exactly; deleted and untrusted rows are counted too. Passing the row's own ID
	 * excludes it. For example, renaming pairing 5 to a name that only pairing 5 holds gives 0. A
	 * failure also returns 0.
	 */
	public int getOptionalDeviceNameByUserIdandDeviceName(int userId, String optionalDeviceName, int relationshipId){

	    int count = 0;

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		// count(*) always produces exactly one row, and the same string is used to find the result
		// column by name.
		String[] columns = new String[] { "count(*)" };

		Cursor cursor = null;

        try {

            cursor = database.query("DeviceClientRelationship",
                    columns,
                    "OptionalDeviceName=? AND UserId=? AND ID<>?",
                    new String[]{optionalDeviceName, String.valueOf(userId), String.valueOf(relationshipId)},
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                count = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }

        } catch (Exception e) {
            Log.e(TAG, "getOptionalDeviceNameByUserIdandDeviceName()", e);
            log.error("getOptionalDeviceNameByUserIdandDeviceName() - ", e);
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

		return count;
	}

    /**
     * Marks every pairing of the current USER_ID with this relationship's UDID as untrusted and
     * returns how many rows changed, or 0 on failure. The user comes from Constants.USER_ID, not
     * from the relationship object. Only relationship.getId() gets a history entry, even when
     * several rows were updated.
     */
    public int removeTrustedDeviceClientRelationshipForUserId(DeviceClientRelationship relationship) {

	    int isUpdated = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            ContentValues content = new ContentValues();
            content.put("IsTrusted", false);

            isUpdated = database.update("DeviceClientRelationship", content, "UserId=? AND UDID=?", new String[]{String.valueOf(Constants.USER_ID), relationship.getUdid()});

        } catch (Exception e) {
            Log.e(TAG, "removeTrustedDeviceClientRelationshipForUserId()", e);
            log.error("removeTrustedDeviceClientRelationshipForUserId() - ", e);
        } finally {

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

            insertIntoDeviceClientRelationshipHistory(relationship.getId());

        }

        return isUpdated;
	}

    /**
     * Collects the DeviceName of every ObbetiaDevices row whose DeviceClass is 3, deleted rows
     * included. Returns null, not an empty array, when nothing matches or the query fails, so
     * callers must check for null.
     */
    public String[] getAllObbetiaDevicesExceptScale(){

        String[] devices = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            String[] columns = new String[] { "DeviceName" };

            cursor = database.query("ObbetiaDevices",
                    columns,
                    "DeviceClass=3",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0) {

                // The array is sized from the row count, so the index i stays in range for the
                // whole loop.
                devices = new String[cursor.getCount()];

                cursor.moveToFirst();

                int i = 0;
                while (!cursor.isAfterLast()) {
                    devices[i] = cursor.getString(cursor.getColumnIndex("DeviceName"));

                    i++;
                    cursor.moveToNext();

                }

            }

        } catch (Exception e) {
            Log.e(TAG, "getAllObbetiaDevicesExceptScale()", e);
            log.error("getAllObbetiaDevicesExceptScale() - ", e);
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

        return devices;

    }


    /**
     * Lists the DeviceName of non-deleted ObbetiaDevices rows of the given class. Returns an empty
     * list when none match or the query fails. The class is concatenated into the selection text;
     * since it is an int, only digits and a minus sign can appear there.
     */
    public ArrayList<String> getObbetiaDevices(int deviceClass){

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ArrayList<String> list = new ArrayList<>();

        Cursor cursor = null;

        try {

            cursor = database.query("ObbetiaDevices",
                    new String[]{"DeviceName"},
                    "DeviceClass=" + deviceClass + " AND IsDeleted=0",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    list.add(cursor.getString(cursor.getColumnIndex("DeviceName")));
                    cursor.moveToNext();

                }

            }

        } catch (Exception e) {
            Log.e(TAG, "getAllObbetiaDevicesExceptScale()", e);
            log.error("getAllObbetiaDevicesExceptScale() - ", e);
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return list;

    }

    /**
     * For each CloudUUID, rewrites UUID and OldUUID on every details row whose Source equals the
     * item's Source, and returns the total number of rows changed. The Source column is set to the
     * same value it was matched on. No transaction wraps the loop: if one update throws, earlier
     * updates stay, later items are skipped, and the count so far is returned. A null list throws
     * inside the try and yields 0, and no history entry is queued.
     */
    public int updateDeviceClientDetailsForUUID(ArrayList<CloudUUID> alUUID) {

        int isUpdated = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            for(CloudUUID uuid : alUUID)
            {
                ContentValues content = new ContentValues();

                content.put("UUID", uuid.getNewUUID());
                content.put("OldUUID", uuid.getOldUUID());
                content.put("Source", uuid.getSource());

                // update returns the number of rows it touched, so a Source shared by two rows
                // adds 2 to the total.
                isUpdated += database.update("DeviceClientDetails", content, "Source=?", new String[]{uuid.getSource()});

            }

        } catch (Exception e) {
            Log.e(TAG, "updateDeviceClientDetailsForUUID()", e);
            log.error("updateDeviceClientDetailsForUUID() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return isUpdated;

    }

    /**
     * Returns the DeviceCategory for an exact DeviceName match, or an empty string when none
     * matches or the query fails. A NULL category comes back as null.
     */
    public String getDeviceCategoryByDeviceName(String BLEDeviceName){

	    String deviceCategory = "";

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            cursor = database.query("ObbetiaDevices",
                    new String[]{"DeviceCategory"},
                    "DeviceName=?",
                    new String[]{BLEDeviceName},
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    // If several rows share the name, each pass overwrites the result, so the last
                    // row read wins.
                    while (!cursor.isAfterLast()) {
                        deviceCategory = cursor.getString(cursor.getColumnIndex("DeviceCategory"));
                        cursor.moveToNext();
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceCategoryByDeviceName()", e);
            log.error("getDeviceCategoryByDeviceName() - ", e);
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return deviceCategory;

    }

    /**
     * Returns the details rows through the Source column only, so Weight, BF, UserIndex,
     * ConsentCode and DatabaseChangeIncrement keep the object defaults. The subquery does not
     * filter the relationship side, so details of deleted or untrusted pairings are included.
     * Returns an empty list when nothing matches and null on failure.
     */
    public ArrayList<DeviceClientDetails> getDeviceClientDetailsForCurrentUser(int userId) {
        ArrayList<DeviceClientDetails> deviceClientDetails = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            // This reads every non-deleted details row whose relationship belongs to userId.
            cursor = database.query("DeviceClientDetails",
                    new String[]{},
                    "IsDeleted=? AND DeviceClientRelationshipID IN (SELECT ID FROM DeviceClientRelationship WHERE UserId=?)",
                    new String[]{String.valueOf(0), String.valueOf(userId)},
                    null,
                    null,
                    null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    DeviceClientDetails details = new DeviceClientDetails();
                    details.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                    details.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipID")));
                    details.setUuid(cursor.getInt(cursor.getColumnIndex("UUID")));
                    details.setInitial(cursor.getString(cursor.getColumnIndex("Initial")));
                    details.setDob(cursor.getString(cursor.getColumnIndex("DOB")));
                    details.setHeight(cursor.getInt(cursor.getColumnIndex("Height")));
                    details.setGender(cursor.getInt(cursor.getColumnIndex("Gender")));
                    details.setActivityLevel(cursor.getInt(cursor.getColumnIndex("ActivityLevel")));
                    details.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
                    details.setOldUuid(cursor.getInt(cursor.getColumnIndex("OldUUID")));
                    details.setOfflineUser(cursor.getInt(cursor.getColumnIndex("OfflineUser")) > 0);
                    details.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    deviceClientDetails.add(details);

                    cursor.moveToNext();
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientDetailsForCurrentUser()", e);
            log.error("getDeviceClientDetailsForCurrentUser() - ", e);
            return null;
        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

        return deviceClientDetails;

    }

    /**
     * Keeps one trusted BM85 pairing for the current user and marks the rest untrusted. The
     * survivor is the first element after sorting by DeviceClientRelationship's own ordering. Each
     * demoted row goes through updateDeviceClientRelationship and so gets a new UpdatedSource and
     * a history entry. A null list from a failed query throws a NullPointerException here, outside
     * any catch.
     */
    public void updatebM85DeviceClientRelationshipForExtraRecords(){

        List<DeviceClientRelationship> relationships = getDeviceClientRelationshipsForUserId(Constants.USER_ID, Enumeration.Device.BM85.getValue());

        if(relationships.size() > 1){

            // Order items
            Collections.sort(relationships);

            // Starting at index 1 keeps element 0. For example, with three trusted rows, the
            // elements at indices 1 and 2 are updated.
            for(int i =1; i < relationships.size(); i++){

                DeviceClientRelationship relationship = relationships.get(i);

                // Set records as untrusted
                relationship.setTrusted(false);
                updateDeviceClientRelationship(relationship);
            }
        }
    }

    /**
     * Same as the BM85 method, but for BC85 pairings of the current user.
     */
    public void updatebC85DeviceClientRelationshipForExtraRecords(){

        List<DeviceClientRelationship> relationships = getDeviceClientRelationshipsForUserId(Constants.USER_ID, Enumeration.Device.BC85.getValue());

        if(relationships.size() > 1){

            // Order items
            Collections.sort(relationships);

            for(int i =1; i < relationships.size(); i++){

                DeviceClientRelationship relationship = relationships.get(i);

                // Set records as untrusted
                relationship.setTrusted(false);
                updateDeviceClientRelationship(relationship);
            }
        }
    }

    /**
     * Same keep-one, untrust-the-rest pattern, applied to BM77 pairings.
     */
    public void updatebm77DeviceClientRelationshipForExtraRecords(){

        List<DeviceClientRelationship> relationships = getDeviceClientRelationshipsForUserId(Constants.USER_ID, Enumeration.Device.BM77.getValue());

        if(relationships.size() > 1){

            // Order items
            Collections.sort(relationships);

            for(int i =1; i < relationships.size(); i++){

                DeviceClientRelationship relationship = relationships.get(i);

                // Set records as untrusted
                relationship.setTrusted(false);
                updateDeviceClientRelationship(relationship);
            }
        }
    }

    /**
     * Same keep-one, untrust-the-rest pattern, applied to BM75 pairings.
     */
    public void updateBm75DeviceClientRelationshipForExtraRecords(){

        List<DeviceClientRelationship> relationships = getDeviceClientRelationshipsForUserId(Constants.USER_ID, Enumeration.Device.BM75.getValue());

        if(relationships.size() > 1){

            // Order items
            Collections.sort(relationships);

            for(int i =1; i < relationships.size(); i++){

                DeviceClientRelationship relationship = relationships.get(i);

                // Set records as untrusted
                relationship.setTrusted(false);
                updateDeviceClientRelationship(relationship);
            }
        }
    }

    /**
     * General form of the four device-specific methods above, taking any catalogue device id.
     */
    public void updateDeviceClientRelationshipForExtraRecords(int deviceId){

        List<DeviceClientRelationship> relationships = getDeviceClientRelationshipsForUserId(Constants.USER_ID, deviceId);
        if(relationships.size() > 1){

            // Order items
            Collections.sort(relationships);

            for(int i =1; i < relationships.size(); i++){

                DeviceClientRelationship relationship = relationships.get(i);

                // Set records as untrusted
                relationship.setTrusted(false);
                updateDeviceClientRelationship(relationship);
            }
        }
    }

    /**
     * Lists the user's trusted, non-deleted pairings with the device, including GlobalTime, in no
     * requested order; the keep-one methods sort the result themselves. Returns an empty list when
     * nothing matches and null on failure.
     */
    public List<DeviceClientRelationship> getDeviceClientRelationshipsForUserId(int userId, int deviceId) {
        List<DeviceClientRelationship> relationships = new ArrayList<>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        DeviceClientRelationship relationship = null;

        try {

            cursor = database.query("DeviceClientRelationship",
                    null,
                    "UserId=? AND DeviceId=? AND IsDeleted=0 AND IsTrusted=1",
                    new String[]{String.valueOf(userId), String.valueOf(deviceId)},
                    null,
                    null,
                    null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    relationship = new DeviceClientRelationship();

                    relationship.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                    relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                    relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                    relationship.setRssi(cursor.getInt(cursor.getColumnIndex("RSSI")));
                    relationship.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("BTFirmwareVersion")));
                    relationship.setScaleVersion(cursor.getInt(cursor.getColumnIndex("ScaleFirmwareVersion")));
                    relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                    relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                    relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                    relationship.setAdvPackagesTimeInterval(cursor.getInt(cursor.getColumnIndex("AdvPackagesTimeInterval")));
                    relationship.setTxPower(cursor.getInt(cursor.getColumnIndex("TXPower")));
                    relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimit")));
                    relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                    relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) > 0);
                    relationship.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));

                    relationships.add(relationship);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipsForUserId()", e);
            log.error("getDeviceClientRelationshipsForUserId() - ", e);
            return null;
        } finally {

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }

        return relationships;

    }

    /**
     * Searches the catalogue devices the current user has a trusted pairing with for one whose
     * name equals deviceName, ignoring case. Returns a Device with only name and class id set, or
     * null when none matches or the query fails. Because the method is static, it logs only
     * through Android Log.
     */
    public static Device getDevice(String deviceName) {

        Device relationship = null;
        SQLiteDatabase database = null;

        try {

            database = DatabaseManager.getInstance().openDatabase();

            StringBuilder query = new StringBuilder(	"SELECT Distinct D.DeviceName, D.DeviceClassId ");
            query.append(	"FROM Devices ");
            query.append(	"as D join DeviceClientRelationship DCR on ");
            query.append(	"D.DeviceId = DCR.DeviceId ");
            // USER_ID is concatenated into the SQL as a number rather than bound as an argument.
            // ifNull counts a NULL IsTrusted as untrusted.
            query.append(	"Where DCR.UserId = "+ Constants.USER_ID + " ");
            query.append(	" And ifNull(DCR.IsTrusted, 0) = 1 ");
            query.append(	"Order By D.DeviceID");

            Cursor cursor = database.rawQuery(query.toString(), null);

            // A null cursor or an empty result skips the scan and leaves the result null.
            if (cursor!=null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String DEVICE_NAME = cursor.getString(cursor.getColumnIndex("DeviceName"));
                    Device device = new Device();
                    device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
                    device.setDeviceName(DEVICE_NAME);

                    // Every row is scanned, so if several rows match, the last one replaces the
                    // earlier ones.
                    if(DEVICE_NAME.equalsIgnoreCase(deviceName)){
                        relationship = device;
                    }

                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getDevice : " + e);
        } finally {

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return relationship;
    }
	
	/**
	 * Lists the catalogue devices the current user has a trusted pairing with, one per distinct
	 * combination of the selected columns, ordered by DeviceID and each marked checked. Returns an
	 * empty list when there are none. There is no try block, so a query failure reaches the
	 * caller.
	 */
	public ArrayList<Device> getSettingScreenDeviceData(){

        ArrayList<Device> lstDevice=new ArrayList<>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        StringBuilder query = new StringBuilder("SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers ");

        query.append(	"FROM Devices ");
        query.append(	"as D join DeviceClientRelationship DCR on ");
        query.append(	"D.DeviceId = DCR.DeviceId ");
        // Same join and trust filter as getDevice, with more Devices columns selected.
        query.append(	"Where DCR.UserId = "+ Constants.USER_ID + " ");
        query.append(	" And ifNull(DCR.IsTrusted, 0) = 1 ");
        query.append(	"Order By D.DeviceID");

        // Like the other readers, this method pairs openDatabase with closeDatabase.
        Cursor cursor = database.rawQuery(query.toString(), null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){

                Device device = new Device();

                device.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
                device.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
                device.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
                device.setNoOfSupportedUsers(cursor.getInt(cursor.getColumnIndex("NoOfSupportedUsers")));
                // Marked checked because each of these devices already has a trusted pairing.
                device.setChecked(true);

				lstDevice.add(device);
				cursor.moveToNext();
			}
		}
		cursor.close();

        DatabaseManager.getInstance().closeDatabase();

		return lstDevice;
	}

    /**
     * Like the no-argument getDeviceData, but an optional class name restricts the list to one
     * device class. Results are ordered by DeviceName ascending and each Device is marked
     * unchecked. A null or empty name means no class filter.
     */
    public ArrayList<Device> getDeviceData(String deviceClassName){

        ArrayList<Device> lstDevice=new ArrayList<>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor;

        if (!TextUtils.isEmpty(deviceClassName)) {

            // For example, scale maps to 3 and Sleep to 4, so only Devices rows with that
            // DeviceClassId are listed.
            int deviceClassId = getDeviceClassIdFromName(deviceClassName);

            cursor = database.query("Devices", new String[]{},
                    "ShowDevice=? AND DeviceClassId=?",
                    new String[] { "1", String.valueOf(deviceClassId) },
                    "DeviceName",
                    null,
                    "DeviceName ASC");

        } else {

            cursor = database.query("Devices",
                    new String[]{},
                    "ShowDevice=?",
                    new String[]{"1"},
                    "DeviceName",
                    null,
                    "DeviceName ASC");

        }

		if(cursor.getCount() > 0){
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){

                Device device = new Device();

                device.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
                device.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
                device.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
                device.setNoOfSupportedUsers(cursor.getInt(cursor.getColumnIndex("NoOfSupportedUsers")));
                // Marked unchecked, unlike the settings list, which marks every device checked.
                device.setChecked(false);

				lstDevice.add(device);

				cursor.moveToNext();
			}
		}

		cursor.close();

        DatabaseManager.getInstance().closeDatabase();

		return lstDevice;
	}

    /**
     * Maps a class name to a numeric id, ignoring case: BloodPressure gives 1, Scale 3, Activity
     * and Sleep both 4, and anything else 2 with a debug log line. The value is built as a string
     * and parsed back, so the result is always 1, 2, 3 or 4. A null name would throw; the only
     * caller prevents this with its isEmpty check.
     */
    private int getDeviceClassIdFromName(String deviceClassName){

        String deviceClass;

        if (deviceClassName.equalsIgnoreCase("BloodPressure")) {
            deviceClass = "1";
        } else if (deviceClassName.equalsIgnoreCase("Scale")) {
            deviceClass = "3";
        } else if (deviceClassName.equalsIgnoreCase("Activity")) {
            deviceClass = "4";
        } else if (deviceClassName.equalsIgnoreCase("Sleep")) {
            deviceClass = "4";
        } else {
            deviceClass = "2";
            log.debug("Unrecognized device class: " + deviceClassName);
        }

        return Integer.parseInt(deviceClass);

    }
}
