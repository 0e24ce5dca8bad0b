/*
 * Reads a user's stored health records and legal texts from an encrypted SQLite database reached
 * through the shared DatabaseManager. Every method opens the database through that manager, runs
 * one query, and maps the result: rows become ScaleMeasurement or BPMeasurements objects, a single
 * text becomes a String, or only the row count is returned. The user filter always comes from
 * Constants.USER_ID, so each call sees only the current user's rows. The list getters return null,
 * not an empty list, when nothing matches or the query throws, so callers must check for null.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoreDataHelper {
	/**
	 * These values are matched against the Type column of LegalInformation when passed to
	 * getLegalInformation.
	 */
	public static final String DISCLAIMER = "Disclaimer";
	public static final String IMPRINT = "Imprint";
	public static final String PRIVACY_POLICY = "PrivacyPolicy";
	public static final String TERMS_OF_SALE = "TermsOfSale";
	public static final String TERMS_OF_USE = "TermsOfUse";

	/**
	 * Tag passed to android.util.Log and used as a prefix in the slf4j messages below.
	 */
	private String TAG = "MoreDataHelper";

    private final Logger log = LoggerFactory.getLogger(MoreDataHelper.class);


	/**
	 * Returns the newest non-deleted legal text of the given type for the current language, or an
	 * empty string when there is none or the query fails.
	 */
	public String getLegalInformation(String legalinfoType) {
		String legalInfo = "";
		Cursor legalinfo = null;
		String[] dbColumnsName = new String[] { "Info" };

		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();

		try {
			// Culture is lowered in SQL and Constants.LANGUAGE in Java, so the match ignores case
			// on both sides. The limit "1" with CreatedDate DESC keeps only the most recently
			// created row.
			legalinfo = db.query("LegalInformation", dbColumnsName,
					"Lower(Culture)=? AND Type=? AND IsDeleted=?",
					new String[] { Constants.LANGUAGE.toLowerCase(),
							legalinfoType, "0" }, null, null, "CreatedDate DESC",
							"1");
			if (legalinfo != null && legalinfo.getCount() > 0) {
				if (legalinfo.moveToFirst()) {
					// Because of the limit the loop runs at most once, so the result is that one
					// row's Info text rather than a join of several.
					while (!legalinfo.isAfterLast()) {
						legalInfo += legalinfo.getString(legalinfo
								.getColumnIndex(dbColumnsName[0]));
						legalinfo.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			log.error(TAG,"getLegalInformation() : " + e.getMessage());
		} finally {
			if (legalinfo != null && !legalinfo.isClosed())
				legalinfo.close();
			// The close goes through DatabaseManager, which paired the open above, rather than
			// calling close on db directly.
			if (db.isOpen()) {
				if (db != null)
					DatabaseManager.getInstance().closeDatabase();
			}
		}
		return legalInfo;
	}

	/**
	 * Loads all non-deleted scale readings of the current user, newest first, with no date bounds.
	 */
	public ArrayList<ScaleMeasurement> getScaleMeasurementList() {
		Cursor cursor = null;
		ArrayList<ScaleMeasurement> listScaleMeasurements = null;
		SQLiteDatabase database = DatabaseManager
				.getInstance().openDatabase();
		// These ints are positions in the columns array below, not cursor indexes. For example,
		// weightKg = 3 selects columns[3] = "WeightKg", whose real cursor index is then looked up
		// by name. Reordering columns means renumbering these.
		int measurementDate = 0;
		int measurementTime = 1;
		int weightPound = 2;
		int weightKg = 3;
		int bodyMassIndex = 4;
		int bodyFatPct = 5;
		int waterPct = 6;
		int musclePct = 7;
		int boneMassKg = 8;
		int boneMassPound = 9;

		String[] columns = { "MeasurementDate", "MeasurementTime",
				"WeightPound", "WeightKg", "BMI", "BodyFatPct", "WaterPct",
				"MusclePct", "BoneMassKg", "BoneMassPound" };
		// IsDeleted=0 excludes rows whose IsDeleted is NULL, unlike the ifnull form used by the
		// count and date-range methods.
		String selection = "UserId=" + Constants.USER_ID
				+ " AND IsDeleted=0";

		try {
			// Ties on the day fall back to MeasurementTime and then to the row id, so two readings
			// with the same date and time still come back in a stable order.
			cursor = database.query("ScaleMeasurements", columns, selection,
					null, null, null,
					"date(MeasurementDate) desc, MeasurementTime desc, "
							+ "ScaleMeasurementID desc");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// The list is created only after at least one row is found, so an empty result
					// stays null.
					listScaleMeasurements = new ArrayList<ScaleMeasurement>();
					while (cursor.moveToNext()) {
						ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
						scaleMeasurement.setMeasurementDate(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementDate])));
						scaleMeasurement.setMeasurementTime(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementTime])));
						scaleMeasurement.setWeightPound(cursor.getFloat(cursor
								.getColumnIndex(columns[weightPound])));
						scaleMeasurement.setWeightKg(cursor.getFloat(cursor
								.getColumnIndex(columns[weightKg])));

						scaleMeasurement.setBMI(cursor.getFloat(cursor
								.getColumnIndex(columns[bodyMassIndex])));
						scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor
								.getColumnIndex(columns[bodyFatPct])));
						scaleMeasurement.setWaterPct(cursor.getFloat(cursor
								.getColumnIndex(columns[waterPct])));
						scaleMeasurement.setMusclePct(cursor.getFloat(cursor
								.getColumnIndex(columns[musclePct])));
						scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor
								.getColumnIndex(columns[boneMassKg])));
						scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor
								.getColumnIndex(columns[boneMassPound])));
						listScaleMeasurements.add(scaleMeasurement);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getScaleMeasurementList() : " + e.getMessage());
            log.error(TAG + "getScaleMeasurementList()" + e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (database != null && database.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return listScaleMeasurements;
	}

	/**
	 * Loads all non-deleted blood pressure readings of the current user from Measurements, newest
	 * first. It maps the same way as the scale list, but reads the numeric values as ints and the
	 * rhythm flag as a string.
	 */
	public ArrayList<BPMeasurements> getBloodPressureMeasurementList() {
		Cursor cursor = null;
		ArrayList<BPMeasurements> listBloodPressure = null;
		SQLiteDatabase database = DatabaseManager
				.getInstance().openDatabase();
		// Positions into columns, e.g. pulse = 4 picks "Pulse".
		int measurementDate = 0;
		int measurementTime = 1;
		int systolic = 2;
		int diastolic = 3;
		int pulse = 4;
		int mad = 5;
		int heartRhythu = 6;

		String[] columns = { "MeasurementDate", "MeasurementTime", "Systolic",
				"Diastolic", "Pulse", "MAD", "HeartRhythmDisorder" };
		String selection = "UserId=" + Constants.USER_ID + " AND IsDeleted=0";

		try {
			cursor = database.query("Measurements", columns, selection, null,
					null, null, "date(MeasurementDate) desc, MeasurementTime desc, "
							+ "MeasurementID desc");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					listBloodPressure = new ArrayList<BPMeasurements>();
					while (cursor.moveToNext()) {
						BPMeasurements bloodPressureInformation = new BPMeasurements();
						bloodPressureInformation.setMeasurementDate(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementDate])));
						bloodPressureInformation.setMeasurementTime(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementTime])));
						bloodPressureInformation.setSystolic(cursor.getInt(cursor
								.getColumnIndex(columns[systolic])));
						bloodPressureInformation.setDiastolic(cursor.getInt(cursor
								.getColumnIndex(columns[diastolic])));
						bloodPressureInformation.setPulse(cursor.getInt(cursor
								.getColumnIndex(columns[pulse])));
						bloodPressureInformation.setMAD(cursor.getInt(cursor
								.getColumnIndex(columns[mad])));
						bloodPressureInformation.setHeartRhythm(cursor
								.getString(cursor.getColumnIndex(columns[heartRhythu])));
						listBloodPressure.add(bloodPressureInformation);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getBloodPressureMeasurementList() : " + e.getMessage());

		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (database != null && database.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return listBloodPressure;
	}

	/**
	 * Counts the current user's non-deleted scale rows whose MeasurementDate lies between the two
	 * bounds, inclusive at both ends.
	 */
	public int getScaleCount(String startDate, String endDate) {
		// ifnull(IsDeleted,0) counts rows with a NULL IsDeleted as not deleted. MeasurementDate is
		// compared as stored, without date(), so if stored values carry a time part after the
		// date, rows on the end day compare greater than a bare end date and are left out.
		String query = "SELECT  * FROM  ScaleMeasurements " + " WHERE "
				+ "UserId = " + Constants.USER_ID + " "
				+ "and  ifnull(IsDeleted,0) = 0 " + " AND "
				+ " MeasurementDate BETWEEN ? AND ?";

		// Only the bounds are bound parameters; the user id is concatenated into the SQL. A null
		// bound becomes the text "null" through String.valueOf.
		Cursor cursor = DatabaseManager
				.getInstance().openDatabase().rawQuery(query,
						new String[] { String.valueOf(startDate), String.valueOf(endDate) });
		// The rows are fetched only to be counted; getCount walks the whole result.
		int i = cursor.getCount();
		cursor.close();
		return i;
	}

	/**
	 * Same count as getScaleCount, over the blood pressure table.
	 */
	public int getBloodPressureCount(String startDate, String endDate) {
		String query = "SELECT  * FROM  Measurements " + " WHERE "
				+ "UserId = " + Constants.USER_ID + " "
				+ "and ifnull(IsDeleted,0) = 0 " + " AND "
				+ " MeasurementDate BETWEEN ? AND ?";

		Cursor cursor = DatabaseManager
				.getInstance().openDatabase().rawQuery(query,
						new String[] { String.valueOf(startDate), String.valueOf(endDate) });
		int i = cursor.getCount();
		cursor.close();
		return i;
	}

	/**
	 * Same count, over ASMeasurements.
	 */
	public int getActivityCount(String startDate, String endDate) {
		String query = "SELECT  * FROM  ASMeasurements " + " WHERE "
				+ "UserId = " + Constants.USER_ID + " "
				+ "and  ifNull(IsDeleted, 0) = 0 " + " AND "
				+ " MeasurementDate BETWEEN ? AND ?";

		Cursor cursor = DatabaseManager
				.getInstance().openDatabase().rawQuery(query,
						new String[] { String.valueOf(startDate), String.valueOf(endDate) });
		int i = cursor.getCount();
		cursor.close();
		return i;
	}

	/**
	 * Static, unlike the other counts, and filters on a column named Date rather than
	 * MeasurementDate.
	 */
	public static int getSleepCount(String startDate, String endDate) {
		String query = "SELECT  * FROM SleepMaster" + " WHERE " + "UserId = "
				+ Constants.USER_ID + " "
				+ "and ifnull(IsDeleted,0) = 0" + " AND"
				+ " Date BETWEEN ? AND ?";
		Cursor cursor = DatabaseManager
				.getInstance().openDatabase().rawQuery(query,
						new String[] { String.valueOf(startDate), String.valueOf(endDate) });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Date-bounded variant of getScaleMeasurementList that also reads IsAddedManually and
	 * DeviceId.
	 */
	public ArrayList<ScaleMeasurement> getScaleMeasurementListDate(String startDate, String endDate) {
		Cursor cursor = null;
		ArrayList<ScaleMeasurement> listScaleMeasurements = null;
		SQLiteDatabase database = DatabaseManager
				.getInstance().openDatabase();
		int measurementDate = 0;
		int measurementTime = 1;
		int weightPound = 2;
		int weightKg = 3;
		int bodyMassIndex = 4;
		int bodyFatPct = 5;
		int waterPct = 6;
		int musclePct = 7;
		int boneMassKg = 8;
		int boneMassPound = 9;
		// Positions 10 and 11 point at the two extra columns appended to the array.
		int isMeasurementManaully = 10;
		int deviceId = 11;

		String[] columns = { "MeasurementDate", "MeasurementTime",
				"WeightPound", "WeightKg", "BMI", "BodyFatPct", "WaterPct",
				"MusclePct", "BoneMassKg", "BoneMassPound", "IsAddedManually", "DeviceId" };
		// Here MeasurementDate is passed through date(), so only its day part is compared with the
		// bounds and any time part is ignored. The count methods compare the raw value instead.
		String selection = "UserId=" + Constants.USER_ID
				+ " AND ifnull(IsDeleted,0) = 0 AND date(MeasurementDate) "
				+ "BETWEEN ? AND ?";

		try {
			cursor = database.query("ScaleMeasurements", columns, selection,
					new String[] { String.valueOf(startDate), String.valueOf(endDate) }, null, null,
					"date(MeasurementDate) desc, MeasurementTime desc, "
							+ "ScaleMeasurementID desc");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					listScaleMeasurements = new ArrayList<ScaleMeasurement>();
					while (cursor.moveToNext()) {
						ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
						scaleMeasurement.setMeasurementDate(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementDate])));
						scaleMeasurement.setMeasurementTime(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementTime])));
						scaleMeasurement.setWeightPound(cursor.getFloat(cursor
								.getColumnIndex(columns[weightPound])));
						scaleMeasurement.setWeightKg(cursor.getFloat(cursor
								.getColumnIndex(columns[weightKg])));

						scaleMeasurement.setBMI(cursor.getFloat(cursor
								.getColumnIndex(columns[bodyMassIndex])));
						scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor
								.getColumnIndex(columns[bodyFatPct])));
						scaleMeasurement.setWaterPct(cursor.getFloat(cursor
								.getColumnIndex(columns[waterPct])));
						scaleMeasurement.setMusclePct(cursor.getFloat(cursor
								.getColumnIndex(columns[musclePct])));
						scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor
								.getColumnIndex(columns[boneMassKg])));
						scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor
								.getColumnIndex(columns[boneMassPound])));
						// The flag is true only when the stored int is exactly 1; 0 or any other
						// value gives false.
						scaleMeasurement.setIsAddedManually(cursor.getInt(cursor
								.getColumnIndex(columns[isMeasurementManaully])) == 1);
						scaleMeasurement.setDeviceId(cursor.getInt(cursor
								.getColumnIndex(columns[deviceId])));
						listScaleMeasurements.add(scaleMeasurement);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getScaleMeasurementList() : " + e.getMessage());
            log.error(TAG + "getScaleMeasurementListDate()" + e);
		} finally {
			// Only the cursor is closed here; this method does not call closeDatabase.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return listScaleMeasurements;
	}

	/**
	 * Date-bounded variant of getBloodPressureMeasurementList that also reads DeviceId and
	 * IsAddedManually. Its MeasurementDate comparison is raw, as in the counts, not through
	 * date().
	 */
	public ArrayList<BPMeasurements> getBloodPressureMeasurementListStartDate(String startDate, String endDate) {
		Cursor cursor = null;
		ArrayList<BPMeasurements> listBloodPressure = null;
		SQLiteDatabase database = DatabaseManager
				.getInstance().openDatabase();
		int measurementDate = 0;
		int measurementTime = 1;
		int systolic = 2;
		int diastolic = 3;
		int pulse = 4;
		int mad = 5;
		int heartRhythu = 6;
		// DeviceId sits before IsAddedManually in this array, the reverse of the scale method, so
		// these positions are 7 and 8.
		int device = 7;
		int isAddedMenaully = 8;

		String[] columns = { "MeasurementDate", "MeasurementTime", "Systolic",
				"Diastolic", "Pulse", "MAD", "HeartRhythmDisorder","DeviceId", "IsAddedManually" };
		String selection = "UserId=" + Constants.USER_ID + " AND "
				+ "ifnull(IsDeleted,0) = 0 AND " + "MeasurementDate BETWEEN "
				+ "? AND ?";

		Log.d("Date", "date(MeasurementDate) desc, MeasurementTime desc, "
				+ "GlucoseMeasurementID desc");
		try {

			// The sort key MeasurementID matches this table. The Log.d above only prints a string
			// and does not feed this query.
			cursor = database.query("Measurements", columns, selection,
					new String[] { String.valueOf(startDate), String.valueOf(endDate) },
					null, null, "date(MeasurementDate) desc, MeasurementTime desc, "
							+ "MeasurementID desc");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					listBloodPressure = new ArrayList<BPMeasurements>();
					while (cursor.moveToNext()) {
						BPMeasurements bloodPressureInformation = new BPMeasurements();
						bloodPressureInformation.setMeasurementDate(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementDate])));
						bloodPressureInformation.setMeasurementTime(cursor
								.getString(cursor
										.getColumnIndex(columns[measurementTime])));
						bloodPressureInformation.setSystolic(cursor.getInt(cursor
								.getColumnIndex(columns[systolic])));
						bloodPressureInformation.setDiastolic(cursor.getInt(cursor
								.getColumnIndex(columns[diastolic])));
						bloodPressureInformation.setPulse(cursor.getInt(cursor
								.getColumnIndex(columns[pulse])));
						bloodPressureInformation.setMAD(cursor.getInt(cursor
								.getColumnIndex(columns[mad])));
						bloodPressureInformation.setHeartRhythm(cursor
								.getString(cursor.getColumnIndex(columns[heartRhythu])));
						bloodPressureInformation.setDeviceId(cursor.getInt(cursor
								.getColumnIndex(columns[device])));
						// As with the scale flag, only a stored 1 yields true.
						bloodPressureInformation.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[isAddedMenaully]))==1);
						listBloodPressure.add(bloodPressureInformation);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getBloodPressureMeasurementList() : " + e.getMessage());
            log.error(TAG +"getBloodPressureMeasurementListStartDate"+ e);

		} finally {
			// As in the other date-range method, only the cursor is released; the database stays
			// open.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return listBloodPressure;
	}
}
