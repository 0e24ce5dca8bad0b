package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper {

	private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);
	private static final String TAG;

	/**
	 * Returns the highest ASMeasurementID, not a row count. On an empty table max() still yields
	 * one row holding NULL, which getInt reads as 0, so 0 means either "no rows" or "query
	 * failed".
	 */
	public int getASMeasurementsMaxCount() {

		int getASMeasurementsMaxCount = 0;
		try {
			// Every openDatabase() here is matched by the closeDatabase() in finally, so the two
			// stay paired even when the query throws.
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			String strSQL = "select max(ASMeasurementID) from ASMeasurements";
			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null) {
				// An aggregate query always returns exactly one row, so the result of
				// moveToFirst() is not checked.
				c.moveToFirst();
				getASMeasurementsMaxCount = c.getInt(0);
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "getASMeasurementsMaxCount : " + e);
			log.error(TAG + ":getASMeasurementsMaxCount", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return getASMeasurementsMaxCount;
	}

	/**
	 * Returns the highest ASMeasurementDetailId, under the same rules as
	 * getASMeasurementsMaxCount: 0 for an empty table or on any error.
	 */
	public int getASMeasurementDetailsMaxCount() {

		int getASMeasurementDetailsMaxCount = 0;
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			String strSQL = "select max(ASMeasurementDetailId) from ASMeasurementDetails";
			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null) {
				c.moveToFirst();
				getASMeasurementDetailsMaxCount = c.getInt(0);
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "getASMeasurementDetailsMaxCount : " + e);
			log.error(TAG + ":getASMeasurementDetailsMaxCount", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return getASMeasurementDetailsMaxCount;
	}

	/**
	 * Looks up one detail row by its ASMeasurementDetailId, even though the method name says
	 * "MeasurementId". The row is returned only if neither the detail nor its parent
	 * ASMeasurements row is marked deleted. When nothing matches, or on error, a fresh empty
	 * ASMeasurementDetail is returned, never null.
	 */
	public ASMeasurementDetail selectASMeasurementDetailByMeasurementId(int asMeasurementDetailId) {

		ASMeasurementDetail objASMeasurementDetail = new ASMeasurementDetail();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// Only an int is formatted into the SQL. The locale from FORMATTER_HELPER is passed so
			// that %d is rendered under that fixed locale rather than the device default.
			String strSQL = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select ASD.*, ASM.Source AS ASMSource From ASMeasurementDetails ASD, ASMeasurements ASM where ASD.ASMeasurementID = ASM.ASMeasurementID And ifNull(ASD.IsDeleted, 0) = 0 And ifNull(ASM.IsDeleted, 0) = 0 And ASMeasurementDetailId = %d",
					asMeasurementDetailId);

			Cursor c = dbs.rawQuery(strSQL, null);
			// Only the first matching row is mapped; any further rows are ignored.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				objASMeasurementDetail.setASMeasurementDetailId(
						c.getInt(c.getColumnIndex("ASMeasurementDetailId")));
				objASMeasurementDetail.setASMeasurementId(
						c.getInt(c.getColumnIndex("ASMeasurementID")));
				objASMeasurementDetail
						.setUserId(c.getInt(c.getColumnIndex("UserId")));
				objASMeasurementDetail.setMeasurementDate(c.getString(
						c.getColumnIndex("MeasurementDate")));

				// Nullable text columns are copied only when non-null, so the object keeps its own
				// default for a NULL column instead of being set to null.
				if (c.getString(c.getColumnIndex("MeasurementTime"))
						!= null) {
					objASMeasurementDetail.setMeasurementTime(c.getString(
							c.getColumnIndex("MeasurementTime")));
				}
				objASMeasurementDetail.setNormalDuration(
						c.getInt(c.getColumnIndex("NormalDuration")));
				objASMeasurementDetail.setIntensiveDuration(
						c.getInt(c.getColumnIndex("IntensiveDuration")));
				objASMeasurementDetail
						.setStepWalked(c.getInt(c.getColumnIndex("StepWalked")));
				objASMeasurementDetail
						.setStepRun(c.getInt(c.getColumnIndex("StepRun")));
				objASMeasurementDetail
						.setDeviceId(c.getInt(c.getColumnIndex("DeviceId")));
				objASMeasurementDetail.setComment(
						c.getString(c.getColumnIndex("Comment")));

				// Flags are true only for the value 1. NULL reads as 0, and any other number also
				// maps to false.
				objASMeasurementDetail.setIncludeInGraph(
						c.getInt(c.getColumnIndex("IncludeInGraph")) == 1);
				objASMeasurementDetail.setIsAddedManually(
						c.getInt(c.getColumnIndex("IsAddedManually")) == 1);
				objASMeasurementDetail
						.setIsUpdatedManually(c.getInt(
								c.getColumnIndex("IsUpdatedManually")) == 1);

				if (c.getString(c.getColumnIndex("CreatedDate"))
						!= null) {
					objASMeasurementDetail.setCreatedDate(
							c.getString(c.getColumnIndex("CreatedDate")));
				}
				if (c.getString(c.getColumnIndex("UpdatedDate"))
						!= null) {
					objASMeasurementDetail.setUpdatedDate(
							c.getString(c.getColumnIndex("UpdatedDate")));
				}
				objASMeasurementDetail
						.setRevision(c.getInt(c.getColumnIndex("Revision")));
				if (c.getString(c.getColumnIndex("DeletedDate"))
						!= null) {
					objASMeasurementDetail.setDeletedDate(
							c.getString(c.getColumnIndex("DeletedDate")));
				}
				objASMeasurementDetail.setIsDeleted(
						c.getInt(c.getColumnIndex("IsDeleted")) == 1);

				if (c.getString(c
						.getColumnIndex("GlobalTime")) != null) {
					objASMeasurementDetail.setGlobalTime(c.getString(
							c.getColumnIndex("GlobalTime")));
				}
				objASMeasurementDetail.setSource(
						c.getString(c.getColumnIndex("Source")));

				if (c.getString(c.getColumnIndex("UpdatedSource"))
						!= null) {
					objASMeasurementDetail.setUpdatedSource(c.getString(
							c.getColumnIndex("UpdatedSource")));
				}
				// The parent measurement's Source comes from the ASMSource alias in the query.
				objASMeasurementDetail.setASMeasurementSource(c.getString(c.getColumnIndex("ASMSource")));
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "selectASMeasurementDetailByMeasurementId : " + e);
			log.error(TAG + ":selectASMeasurementDetailByMeasurementId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return objASMeasurementDetail;
	}

	/**
	 * Lists all non-deleted details for one user whose parent measurement is also not deleted,
	 * oldest first by date, then time. Returns an empty list when nothing matches or on error.
	 */
	public ArrayList<ASMeasurementDetail> selectAllASMeasurementDetailByUserId(int userId) {

		ArrayList<ASMeasurementDetail> asMeasurementDetailList = new ArrayList<>();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// The parent's Source is aliased as ASMeasurementSource here, not ASMSource, so the
			// column name read below must match this alias.
			String strSQL = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select ASD.*, ASM.Source as ASMeasurementSource From ASMeasurementDetails ASD, ASMeasurements ASM where ASD.ASMeasurementID = ASM.ASMeasurementID And ASD.UserId = %d And ifNull(ASD.IsDeleted, 0) = 0 And ifNull(ASM.IsDeleted, 0) = 0 Order By ASD.MeasurementDate, ASD.MeasurementTime",
					userId);

			Cursor c = dbs.rawQuery(strSQL, null);
			// moveToNext() starts from before the first row, so the first call lands on row 0 and
			// every row is visited.
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ASMeasurementDetail objASMeasurementDetail = new ASMeasurementDetail();
					objASMeasurementDetail.setASMeasurementDetailId(
							c.getInt(c.getColumnIndex("ASMeasurementDetailId")));
					objASMeasurementDetail.setASMeasurementId(
							c.getInt(c.getColumnIndex("ASMeasurementID")));
					objASMeasurementDetail
							.setUserId(c.getInt(c.getColumnIndex("UserId")));
					objASMeasurementDetail.setMeasurementDate(c.getString(
							c.getColumnIndex("MeasurementDate")));

					if (c.getString(c.getColumnIndex("MeasurementTime"))
							!= null) {
						objASMeasurementDetail.setMeasurementTime(c.getString(
								c.getColumnIndex("MeasurementTime")));
					}
					objASMeasurementDetail.setNormalDuration(
							c.getInt(c.getColumnIndex("NormalDuration")));
					objASMeasurementDetail.setIntensiveDuration(
							c.getInt(c.getColumnIndex("IntensiveDuration")));
					objASMeasurementDetail
							.setStepWalked(c.getInt(c.getColumnIndex("StepWalked")));
					objASMeasurementDetail
							.setStepRun(c.getInt(c.getColumnIndex("StepRun")));
					objASMeasurementDetail
							.setDeviceId(c.getInt(c.getColumnIndex("DeviceId")));
					objASMeasurementDetail.setComment(
							c.getString(c.getColumnIndex("Comment")));

					// Only the stored value 1 maps to true; NULL and other values map to false.
					objASMeasurementDetail.setIncludeInGraph(
							c.getInt(c.getColumnIndex("IncludeInGraph")) == 1);
					objASMeasurementDetail.setIsAddedManually(
							c.getInt(c.getColumnIndex("IsAddedManually")) == 1);
					objASMeasurementDetail
							.setIsUpdatedManually(c.getInt(
									c.getColumnIndex("IsUpdatedManually")) == 1);

					if (c.getString(c.getColumnIndex("CreatedDate"))
							!= null) {
						objASMeasurementDetail.setCreatedDate(
								c.getString(c.getColumnIndex("CreatedDate")));
					}
					if (c.getString(c.getColumnIndex("UpdatedDate"))
							!= null) {
						objASMeasurementDetail.setUpdatedDate(
								c.getString(c.getColumnIndex("UpdatedDate")));
					}
					objASMeasurementDetail
							.setRevision(c.getInt(c.getColumnIndex("Revision")));
					if (c.getString(c.getColumnIndex("DeletedDate"))
							!= null) {
						objASMeasurementDetail.setDeletedDate(
								c.getString(c.getColumnIndex("DeletedDate")));
					}
					objASMeasurementDetail.setIsDeleted(
							c.getInt(c.getColumnIndex("IsDeleted")) == 1);

					if (c.getString(c
							.getColumnIndex("GlobalTime")) != null) {
						objASMeasurementDetail.setGlobalTime(c.getString(
								c.getColumnIndex("GlobalTime")));
					}
					objASMeasurementDetail.setSource(
							c.getString(c.getColumnIndex("Source")));

					if (c.getString(c.getColumnIndex("UpdatedSource"))
							!= null) {
						objASMeasurementDetail.setUpdatedSource(c.getString(
								c.getColumnIndex("UpdatedSource")));
					}
					// This alias differs from the single-row lookup, which uses ASMSource.
					objASMeasurementDetail.setASMeasurementSource(c.getString(c.getColumnIndex("ASMeasurementSource")));
					asMeasurementDetailList.add(objASMeasurementDetail);
				}
			}
			// On the path where an exception is thrown, this close is skipped; only the database
			// close in finally always runs.
			c.close();
		} catch (Exception e) {
			// Any rows collected before the exception are still returned.
			Log.e(TAG, "selectAllASMeasurementDetailByUserId : " + e);
			log.error(TAG + ":selectAllASMeasurementDetailByUserId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return asMeasurementDetailList;
	}

	/**
	 * @param mASMeasurementId measurement master id
	 * @return The ArrayList of measurement detail object
	 */
	public ArrayList<ASMeasurementDetail> getAllMeasurementDetailsByASMeasurementMasterId(int mASMeasurementId) {

		ArrayList<ASMeasurementDetail> objMeasurementDetails = new ArrayList<>();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// Both the detail and its parent must be not deleted for a row to appear. When nothing
			// matches, or on error, the result is an empty list, never null.
			String strSQL = String.format(
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select ASD.*, ASM.Source as ASMeasurementSource From ASMeasurementDetails ASD, ASMeasurements ASM where ASD.ASMeasurementID = %d And ASD.ASMeasurementID = ASM.ASMeasurementID And ifNull(ASM.IsDeleted, 0) = 0 And ifNull(ASD.IsDeleted, 0) = 0 Order By ASD.MeasurementDate, ASD.MeasurementTime desc",
					mASMeasurementId);

			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ASMeasurementDetail objASMeasurementDetail = new ASMeasurementDetail();
					objASMeasurementDetail.setASMeasurementDetailId(
							c.getInt(c.getColumnIndex("ASMeasurementDetailId")));
					objASMeasurementDetail.setASMeasurementId(
							c.getInt(c.getColumnIndex("ASMeasurementID")));
					objASMeasurementDetail.setUserId(
							c.getInt(c.getColumnIndex("UserId")));
					objASMeasurementDetail.setMeasurementDate(c.getString(
							c.getColumnIndex("MeasurementDate")));

					if (c.getString(c.getColumnIndex("MeasurementTime"))
							!= null) {
						objASMeasurementDetail.setMeasurementTime(c.getString(
								c.getColumnIndex("MeasurementTime")));
					}
					objASMeasurementDetail.setNormalDuration(
							c.getInt(c.getColumnIndex("NormalDuration")));
					objASMeasurementDetail.setIntensiveDuration(c.getInt(
							c.getColumnIndex("IntensiveDuration")));
					objASMeasurementDetail
							.setStepWalked(c.getInt(c.getColumnIndex("StepWalked")));
					objASMeasurementDetail.setStepRun(
							c.getInt(c.getColumnIndex("StepRun")));
					objASMeasurementDetail.setDeviceId(
							c.getInt(c.getColumnIndex("DeviceId")));
					objASMeasurementDetail.setComment(
							c.getString(c.getColumnIndex("Comment")));

					// Only the stored value 1 maps to true.
					objASMeasurementDetail.setIncludeInGraph(c.getInt(
							c.getColumnIndex("IncludeInGraph")) == 1);
					objASMeasurementDetail.setIsAddedManually(
							c.getInt(c.getColumnIndex("IsAddedManually")) == 1);
					objASMeasurementDetail.setIsUpdatedManually(c.getInt(
							c.getColumnIndex("IsUpdatedManually")) == 1);

					if (c.getString(c.getColumnIndex("CreatedDate"))
							!= null) {
						objASMeasurementDetail.setCreatedDate(c.getString(
								c.getColumnIndex("CreatedDate")));
					}
					if (c.getString(c.getColumnIndex("UpdatedDate"))
							!= null) {
						objASMeasurementDetail.setUpdatedDate(c.getString(
								c.getColumnIndex("UpdatedDate")));
					}
					objASMeasurementDetail
							.setRevision(c.getInt(c.getColumnIndex("Revision")));
					if (c.getString(c.getColumnIndex("DeletedDate"))
							!= null) {
						objASMeasurementDetail.setDeletedDate(c.getString(
								c.getColumnIndex("DeletedDate")));
					}
					objASMeasurementDetail.setIsDeleted(
							c.getInt(c.getColumnIndex("IsDeleted")) == 1);

					if (c.getString(c
							.getColumnIndex("GlobalTime")) != null) {
						objASMeasurementDetail.setGlobalTime(c.getString(
								c.getColumnIndex("GlobalTime")));
					}
					objASMeasurementDetail.setSource(
							c.getString(c.getColumnIndex("Source")));

					if (c.getString(c.getColumnIndex("UpdatedSource"))
							!= null) {
						objASMeasurementDetail.setUpdatedSource(c.getString(
								c.getColumnIndex("UpdatedSource")));
					}
					// Reads the parent's Source through the ASMeasurementSource alias defined in
					// this query.
					objASMeasurementDetail
							.setASMeasurementSource(c.getString(c.getColumnIndex("ASMeasurementSource")));
					objMeasurementDetails.add(objASMeasurementDetail);
				}
			}

			// On the path where an exception is thrown, this close is skipped; only the database
			// close in finally always runs.
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "getAllMeasurementDetailsByASMeasurementMasterId : " + e);
			log.error(TAG + ":getAllMeasurementDetailsByASMeasurementMasterId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return objMeasurementDetails;
	}

	/**
	 * Returns the user's non-deleted daily ASMeasurements row for the exact text date dateLocal.
	 * The date must match the stored MeasurementDate string character for character. With no
	 * match, or on error, an empty ASMeasurement is returned, never null.
	 */
	public ASMeasurement selectASMeasurementByUserId(int userId, String dateLocal) {

		ASMeasurement objASMeasurement = new ASMeasurement();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// userId is formatted into the SQL, while the date is bound through "?". Only the int
			// passes through String.format.
			String strSQL = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select * From ASMeasurements where UserId = %d And MeasurementDate = ? And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc", userId);

			// the date is bound as a parameter; a null date matches the text "null"
			Cursor c = dbs.rawQuery(strSQL, new String[] { String.valueOf(dateLocal) });
			if (c != null && c.getCount() > 0) {
				// Only the first matching row is read. The ordering is on the column already fixed
				// by the filter, so it does not choose among several rows for the same date.
				c.moveToFirst();
				objASMeasurement
						.setASMeasurementId(c.getInt(c.getColumnIndex("ASMeasurementID")));
				objASMeasurement.setUserId(c.getInt(c.getColumnIndex("UserId")));
				objASMeasurement.setMeasurementDate(
						c.getString(c.getColumnIndex("MeasurementDate")));
				objASMeasurement.setDailyCalConsumption(
						c.getInt(c.getColumnIndex("DailyCalConsumption")));
				objASMeasurement
						.setFatBurntGram(c.getInt(c.getColumnIndex("FatBurntGram")));
				objASMeasurement.setFatBurntOunce(
						c.getInt(c.getColumnIndex("FatBurntOunce")));
				objASMeasurement
						.setSmileLevel(c.getInt(c.getColumnIndex("SmileLevel")));
				objASMeasurement
						.setTotalDuration(c.getInt(c.getColumnIndex("TotalDuration")));
				objASMeasurement.setTotalNormalDuration(
						c.getInt(c.getColumnIndex("TotalNormalDuration")));
				objASMeasurement.setTotalIntensiveDuration(
						c.getInt(c.getColumnIndex("TotalIntensiveDuration")));
				objASMeasurement
						.setTotalSteps(c.getInt(c.getColumnIndex("TotalSteps")));
				objASMeasurement
						.setTotalStepsWalked(c.getInt(c.getColumnIndex("TotalStepsWalked")));
				objASMeasurement
						.setTotalStepsRun(c.getInt(c.getColumnIndex("TotalStepsRun")));
				objASMeasurement
						.setTotalDistanceKm(c.getInt(c.getColumnIndex("TotalDistanceKm")));
				objASMeasurement.setTotalNormalDistanceKm(
						c.getInt(c.getColumnIndex("TotalNormalDistanceKm")));
				objASMeasurement.setTotalIntensiveDistanceKm(
						c.getInt(c.getColumnIndex("TotalIntensiveDistanceKm")));
				objASMeasurement.setTotalDistanceMiles(
						c.getInt(c.getColumnIndex("TotalDistanceMiles")));
				objASMeasurement.setTotalNormalDistanceMiles(
						c.getInt(c.getColumnIndex("TotalNormalDistanceMiles")));
				objASMeasurement.setTotalIntensiveDistanceMiles(
						c.getInt(c.getColumnIndex("TotalIntensiveDistanceMiles")));
				objASMeasurement
						.setStrideWalkCm(c.getInt(c.getColumnIndex("StrideWalkCm")));
				objASMeasurement
						.setStrideRunCm(c.getInt(c.getColumnIndex("StrideRunCm")));
				objASMeasurement.setDeviceId(c.getInt(c.getColumnIndex("DeviceId")));
				objASMeasurement.setBMR(c.getInt(c.getColumnIndex("BMR")));
				objASMeasurement.setGoal(c.getInt(c.getColumnIndex("Goal")));
				objASMeasurement.setGoalUnit(c.getInt(c.getColumnIndex("GoalUnit")));

				// Nullable text columns are set only when present, so the object's defaults
				// survive a NULL.
				if (c.getString(c.getColumnIndex("CreatedDate"))
						!= null) {
					objASMeasurement.setCreatedDate(
							c.getString(c.getColumnIndex("CreatedDate")));
				}
				if (c.getString(c.getColumnIndex("UpdatedDate"))
						!= null) {
					objASMeasurement.setUpdatedDate(
							c.getString(c.getColumnIndex("UpdatedDate")));
				}
				objASMeasurement.setRevision(c.getInt(c.getColumnIndex("Revision")));
				if (c.getString(c.getColumnIndex("DeletedDate"))
						!= null) {
					objASMeasurement.setDeletedDate(
							c.getString(c.getColumnIndex("DeletedDate")));
				}
				// Only the stored value 1 counts as deleted.
				objASMeasurement
						.setIsDeleted(c.getInt(c.getColumnIndex("IsDeleted")) == 1);

				if (c.getString(c.getColumnIndex("GlobalTime"))
						!= null) {
					objASMeasurement.setGlobalTime(
							c.getString(c.getColumnIndex("GlobalTime")));
				}
				objASMeasurement.setSource(c.getString(c.getColumnIndex("Source")));

				if (c.getString(c.getColumnIndex("UpdatedSource"))
						!= null) {
					objASMeasurement.setUpdatedSource(
							c.getString(c.getColumnIndex("UpdatedSource")));
				}
				// Only the stored value 1 maps to true; NULL reads as false.
				objASMeasurement.setIsPartiallyTransferData(
						c.getInt(c.getColumnIndex("IsPartiallyTransferData"))
								== 1);
			}
			// On the path where an exception is thrown, this close is skipped; only the database
			// close in finally always runs.
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "selectASMeasurementByUserId : " + e);
			log.error(TAG + ":selectASMeasurementByUserId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return objASMeasurement;
	}

}
