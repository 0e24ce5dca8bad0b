package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper {

	private static final String TAG;
	private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

	/**
	 * Method used for update measurement data in local database.
	 * @param mMeasurement ASMeasurement that has to be updated in local database.
	 * @return int as number of affected rows.
	 */
	public int updateASMeasurement(ASMeasurement mMeasurement) {
		// The return value is the number of rows the update changed. It stays 0 when the row is
		// missing, already soft-deleted, or any step throws, because the exception is logged and
		// swallowed.
		int updatedId = 0;
		try {
			// One Date feeds both strings, so UpdatedDate and GlobalTime name the same instant.
			// The third argument differs between the two formats: false for the full date, true
			// for the global time.
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			// The source must contain "ASM". Otherwise indexOf returns -1, substring throws, and
			// the method returns 0 without touching the database. The new source keeps everything
			// from "ASM" onward and replaces the prefix with the app type/version and device id.
			String source = mMeasurement.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASM"), source.length());
			
			// These values are written back onto the caller's object as well as into the row, so
			// the caller sees the new timestamps and source.
			mMeasurement.setGlobalTime(formattedGlobalTime);
			mMeasurement.setUpdatedDate(formattedFullDate);
			mMeasurement.setUpdatedSource(updatedSource);
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues cv = new ContentValues();
			cv.put("SmileLevel", mMeasurement.getSmileLevel());
			cv.put("TotalDuration", mMeasurement.getTotalDuration());
			cv.put("TotalNormalDuration", mMeasurement.getTotalNormalDuration());
			cv.put("TotalIntensiveDuration", mMeasurement.getTotalIntensiveDuration());
			cv.put("TotalSteps", mMeasurement.getTotalSteps());
			cv.put("TotalStepsWalked", mMeasurement.getTotalStepsWalked());
			cv.put("TotalStepsRun", mMeasurement.getTotalStepsRun());
			cv.put("TotalDistanceKm", mMeasurement.getTotalDistanceKm());
			cv.put("TotalNormalDistanceKm", mMeasurement.getTotalNormalDistanceKm());
			cv.put("TotalIntensiveDistanceKm", mMeasurement.getTotalIntensiveDistanceKm());
			cv.put("TotalDistanceMiles", mMeasurement.getTotalDistanceMiles());
			cv.put("TotalNormalDistanceMiles", mMeasurement.getTotalNormalDistanceMiles());
			cv.put("TotalIntensiveDistanceMiles", mMeasurement.getTotalIntensiveDistanceMiles());
			cv.put("StrideWalkCm", mMeasurement.getStrideWalkCm());
			cv.put("StrideRunCm", mMeasurement.getStrideRunCm());
			cv.put("UpdatedDate", mMeasurement.getUpdatedDate());
			cv.put("Revision", mMeasurement.getRevision());
			cv.put("GlobalTime", mMeasurement.getGlobalTime());
			cv.put("UpdatedSource", mMeasurement.getUpdatedSource());
			cv.put("DailyCalConsumption", mMeasurement.getDailyCalConsumption());
			Log.e("GLOBAL TIME","Update inside updatedDate "+formattedFullDate);
			Log.e("GLOBAL TIME","Update inside "+mMeasurement.getGlobalTime());
			// The IsDeleted filter means a soft-deleted measurement is never revived or changed
			// here. A NULL IsDeleted counts as not deleted.
			updatedId = db.update("ASMeasurements", cv, "ASMeasurementID=? And ifNull(IsDeleted, 0) = 0",
					new String[]{String.valueOf(mMeasurement.getASMeasurementId())});
			// History is written only when a row actually changed, so a missed update leaves no
			// history entry.
			if (updatedId > 0)
				insertASMeasurementHistory(mMeasurement.getASMeasurementId());
		} catch(Exception e) {
			Log.e(TAG, "updateASMeasurement : " + e);
			log.error(TAG + ":updateASMeasurement", e);
		} finally {
			// This runs on success and on failure, so every openDatabase above is paired with one
			// close.
			DatabaseManager.getInstance().closeDatabase();
		}
		return updatedId;
	}

	/**
	 * Method used to update measurement detail in local database.
	 * @param mASMeasurementDetail ASMeasurementDetail that has to be updated.
	 * @return int as number of affected rows.
	 */
	public int updateASMeasurementDetail(ASMeasurementDetail mASMeasurementDetail) {
		int updatedId = 0;
		try {
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);
			// The revision is written unchanged; nothing here increments it.
			int revision = mASMeasurementDetail.getRevision();
			String source = mASMeasurementDetail.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASD"), source.length());


			mASMeasurementDetail.setGlobalTime(formattedGlobalTime);
			mASMeasurementDetail.setUpdatedDate(formattedFullDate);
			mASMeasurementDetail.setUpdatedSource(updatedSource);
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues cv = new ContentValues();
			cv.put("ASMeasurementID", mASMeasurementDetail.getASMeasurementId());
			cv.put("MeasurementDate", mASMeasurementDetail.getMeasurementDate());
			cv.put("MeasurementTime", mASMeasurementDetail.getMeasurementTime());
			cv.put("NormalDuration", mASMeasurementDetail.getNormalDuration());
			// A zero or negative intensive duration is left out of the ContentValues, so the
			// stored column keeps its old value instead of being cleared.
			if (mASMeasurementDetail.getIntensiveDuration()>0) {
				cv.put("IntensiveDuration", mASMeasurementDetail.getIntensiveDuration());
			}
			cv.put("StepWalked", mASMeasurementDetail.getStepWalked());
			// Same rule as the intensive duration: a run step count of 0 does not overwrite the
			// stored StepRun.
			if (mASMeasurementDetail.getStepRun()>0) {
				cv.put("StepRun", mASMeasurementDetail.getStepRun());
			}
			cv.put("Comment", mASMeasurementDetail.getComment());
			cv.put("IncludeInGraph", mASMeasurementDetail.isIncludeInGraph());
			// Every update through this method flags the detail as edited by hand, whatever the
			// caller set.
			cv.put("IsUpdatedManually", true);
			cv.put("UpdatedDate", mASMeasurementDetail.getUpdatedDate());
			cv.put("Revision", revision);
			cv.put("GlobalTime", mASMeasurementDetail.getGlobalTime());
			cv.put("UpdatedSource", mASMeasurementDetail.getUpdatedSource());
			

			// A soft-deleted detail is not updated, and in that case no history row is written.
			updatedId = db.update("ASMeasurementDetails", cv, "ASMeasurementDetailID=? And ifNull(IsDeleted, 0) = 0",
					new String[]{String.valueOf(mASMeasurementDetail.getASMeasurementDetailId())});
			if (updatedId > 0)
				insertASMeasurementDetailHistory(mASMeasurementDetail.getASMeasurementDetailId());
			
		} catch(Exception e) {
			Log.e(TAG, "updateASMeasurementDetail : " + e);
			log.error(TAG + ":updateASMeasurementDetail", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		
		
		return updatedId;
	}
	/**
	 * Method that is used to insert & update the measurement details manually that data normal or intensive duration,comment etc.
	 * Nothing is stored when the detail would duplicate an existing one.
	 * @param mEditASMeasurementDetails ASMeasurementDetail having modified data
	 * @param isEdit when true the detail is attached to the measurement of its date and the old measurement is recalculated
	 * @return result of the measurement update, or 0, the newly inserted measurement id or 1 when the old measurement was not found
	 */
	public int updateASMeasurementDetailManually(ASMeasurementDetail mEditASMeasurementDetails,boolean isEdit){
		// The result is 0 when the detail is a duplicate, when an exception occurs, or when the
		// old measurement was handled normally.
		int result = 0;
		try {
			int oldASMeasurementId = mEditASMeasurementDetails.getASMeasurementId();
			// The duplicate check runs before anything is written, so a duplicate leaves both the
			// detail and its measurement untouched.
			boolean isDuplicate = (checkForDuplicateASMeasurementDetailForUpdate(mEditASMeasurementDetails)!=0);
			if(!isDuplicate){
				if(!isEdit){
					// Not an edit of the date: the detail stays under its current measurement, and
					// that measurement's totals are rebuilt from all its details.
					updateASMeasurementDetail(mEditASMeasurementDetails);
					ASMeasurement asMeasurement = new ASMeasurement();
					ArrayList<ASMeasurementDetail> asMeasurementDetails = new ArrayList<>();
					asMeasurementDetails = getAllMeasurementDetailsByASMeasurementMasterId(mEditASMeasurementDetails.getASMeasurementId());
					asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, mEditASMeasurementDetails.getMeasurementDate());
					asMeasurement.setASMeasurementId(mEditASMeasurementDetails.getASMeasurementId());

					// This assumes the measurement still has at least one detail. An empty list
					// throws here, is caught, and 0 is returned. The source must also contain
					// "ASM".
					String aSMeasurementSource = asMeasurementDetails.get(0).getASMeasurementSource();
					String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + aSMeasurementSource.substring(aSMeasurementSource.indexOf("ASM"),aSMeasurementSource.length());
					asMeasurement.setSource(aSMeasurementSource);
					mEditASMeasurementDetails.setUpdatedSource(updatedSource);
					
					
					return updateASMeasurement(asMeasurement);
				}else{
					int savedResult;
					// Edit path: the detail may have moved to another date, so it is attached to
					// the user's measurement for the new date.
					ASMeasurement asMeasurement = selectASMeasurementByUserId(mEditASMeasurementDetails.getUserId(), mEditASMeasurementDetails.getMeasurementDate());
					// A measurement already exists for that date. The detail is re-parented first,
					// so the following detail query includes it in the recalculated totals.
					if(asMeasurement!=null && asMeasurement.getASMeasurementId()>0){
						mEditASMeasurementDetails.setASMeasurementId(asMeasurement.getASMeasurementId());
						updateASMeasurementDetail(mEditASMeasurementDetails);
						asMeasurement = new ASMeasurement();
						ArrayList<ASMeasurementDetail> asMeasurementDetails = new ArrayList<>();
						asMeasurementDetails = getAllMeasurementDetailsByASMeasurementMasterId(mEditASMeasurementDetails.getASMeasurementId());
						asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, mEditASMeasurementDetails.getMeasurementDate());
						asMeasurement.setASMeasurementId(mEditASMeasurementDetails.getASMeasurementId());
						asMeasurement.setSource(asMeasurementDetails.get(0).getASMeasurementSource());
						updateASMeasurement(asMeasurement);
						savedResult = 0;
					}else{
						// No measurement exists for the new date. One is built from this single
						// detail and inserted, then the detail is pointed at the new id. The new
						// id becomes the result.
						asMeasurement = new ASMeasurement();
						ArrayList<ASMeasurementDetail> asMeasurementDetails = new ArrayList<>();
						asMeasurementDetails.add(mEditASMeasurementDetails);
						ASMeasurement mMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, mEditASMeasurementDetails.getMeasurementDate());
						int measurementId = insertASMeasurement(mMeasurement);
						savedResult = measurementId;
						mEditASMeasurementDetails.setASMeasurementId(measurementId);
						updateASMeasurementDetail(mEditASMeasurementDetails);
					}

					// Recalculate or remove the measurement the detail belonged to before
					ArrayList<ASMeasurementDetail> mGetOldASMeasurementDetailsList = new ArrayList<>();
					// oldASMeasurementId was captured before any re-parenting, so this reads the
					// details left under the previous measurement.
					mGetOldASMeasurementDetailsList.addAll(getAllMeasurementDetailsByASMeasurementMasterId(oldASMeasurementId));
					ASMeasurement mGetOldASMeasurement = selectASMeasurementByMeasurementId(oldASMeasurementId);
					// If details remain, the old measurement's totals are rebuilt and the update
					// count is returned, replacing savedResult.
					if (mGetOldASMeasurementDetailsList.size() > 0) {
						ASMeasurement mAsAsMeasurement = Utilities.getASMeasurementsToInsert(mGetOldASMeasurementDetailsList,mGetOldASMeasurementDetailsList.get(0).getMeasurementDate());
						mAsAsMeasurement.setASMeasurementId(oldASMeasurementId);
						mAsAsMeasurement.setSource(mGetOldASMeasurementDetailsList.get(0).getASMeasurementSource());
						return updateASMeasurement(mAsAsMeasurement);
					}else{
						// If no details remain, the old measurement is soft-deleted. Its source
						// must contain "ASM".
						if(mGetOldASMeasurement != null) {
							deleteASMeasurement(mGetOldASMeasurement);
						}else{
							// 1 signals that the old measurement had no details and could not be
							// found either.
							savedResult = 1;
						}
					}

					result = savedResult;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateASMeasurementDetailManually : " + e);
			log.error(TAG + ":updateASMeasurementDetailManually", e);
		}
		return result;
	}

	/**
	 * Method used for delete measurement using ASMeasurementId.
	 * Here mark as IsDeleted and write the measurement history.
	 * @param mASMeasurement ASMeasurement that has to be deleted.
	 */
	public void deleteASMeasurement(ASMeasurement mASMeasurement) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			String source = mASMeasurement.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASM"), source.length());

			// An UpdatedSource already set by the caller is kept. The derived one is used only
			// when none is set, but the source must still contain "ASM" or the method stops with a
			// logged exception.
			if(mASMeasurement.getUpdatedSource()==null)
				mASMeasurement.setUpdatedSource(updatedSource);
			
			ContentValues cv = new ContentValues();
			cv.put("IsDeleted", true);
			cv.put("DeletedDate", formattedFullDate);
			cv.put("GlobalTime", formattedGlobalTime);
			cv.put("UpdatedSource", mASMeasurement.getUpdatedSource());
			Log.e("GLOBAL TIME","Delete inside deletedDate "+formattedFullDate);
			Log.e("GLOBAL TIME","Delete inside "+formattedGlobalTime);
			// Unlike the update, this matches by id regardless of IsDeleted, so a measurement that
			// is already deleted gets a new DeletedDate and GlobalTime.
			int deletedId = db.update("ASMeasurements", cv,
					"ASMeasurementID="
							+ mASMeasurement.getASMeasurementId(), null);
			// History is written only if a row matched.
			if(deletedId>0)
			insertASMeasurementHistory(mASMeasurement.getASMeasurementId());
		} catch (Exception e) {
			Log.e(TAG, "deleteASMeasurement : " + e);
			log.error(TAG + ":deleteASMeasurement", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Method used for delete measurement using ASMeasurementId.
	 * Marks the measurement as IsDeleted without writing history.
	 * @param mASMeasurement ASMeasurement that has to be deleted.
	 */
	public void deleteASMeasurementAfterSync(ASMeasurement mASMeasurement) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			String source = mASMeasurement.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASM"), source.length());

			if(mASMeasurement.getUpdatedSource()==null)
				mASMeasurement.setUpdatedSource(updatedSource);
			
			ContentValues cv = new ContentValues();
			cv.put("IsDeleted", true);
			cv.put("DeletedDate", formattedFullDate);
			cv.put("GlobalTime", formattedGlobalTime);
			cv.put("UpdatedSource", mASMeasurement.getUpdatedSource());
			
			// Same soft delete as deleteASMeasurement, but it never writes a history row and
			// ignores the affected-row count.
			db.update("ASMeasurements", cv,
					"ASMeasurementID="
							+ mASMeasurement.getASMeasurementId(), null);
		} catch (Exception e) {
			Log.e(TAG, "deleteASMeasurementAfterSync : " + e);
			log.error(TAG + ":deleteASMeasurementAfterSync", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}


	/**
	 * Method that has to be used for delete measurement detail using ASMeasurementDetailId.
	 * Here change as IsDeleted = 1, then the parent measurement is recalculated or deleted when no details remain.
	 */
	public void deleteASMeasurementDetail(ASMeasurementDetail mDeleteASMeasurementDetail) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			String source = mDeleteASMeasurementDetail.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASD"), source.length());
			
			// The caller's UpdatedSource is always replaced, unlike deleteASMeasurement, which
			// keeps an existing one.
			mDeleteASMeasurementDetail.setUpdatedSource(updatedSource);

			ContentValues cv = new ContentValues();
			cv.put("IsDeleted", true);
			cv.put("DeletedDate", formattedFullDate);
			cv.put("GlobalTime", formattedGlobalTime);
			cv.put("UpdatedSource", mDeleteASMeasurementDetail.getUpdatedSource());
			Log.e("GLOBAL TIME","Update OutSide deletedDate"+formattedFullDate);
			Log.e("GLOBAL TIME","Update OutSide"+formattedGlobalTime);
			int deletedId = db.update("ASMeasurementDetails", cv,
					"ASMeasurementDetailID"
							+ "="
							+ mDeleteASMeasurementDetail
							.getASMeasurementDetailId(), null);
			// The parent is touched only when a detail row matched. Detail history is written
			// before the parent is recalculated.
			if(deletedId>0){
				insertASMeasurementDetailHistory(mDeleteASMeasurementDetail.getASMeasurementDetailId());
				ArrayList<ASMeasurementDetail> asMeasurementDetails = getAllMeasurementDetailsByASMeasurementMasterId(mDeleteASMeasurementDetail.getASMeasurementId());
				// Remaining details rebuild the parent's totals, using the first detail's date and
				// measurement source.
				if(asMeasurementDetails!=null && asMeasurementDetails.size()>0){
					ASMeasurement asAsMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, asMeasurementDetails.get(0).getMeasurementDate());
					asAsMeasurement.setASMeasurementId(mDeleteASMeasurementDetail.getASMeasurementId());
					asAsMeasurement.setSource(asMeasurementDetails.get(0).getASMeasurementSource());
					updateASMeasurement(asAsMeasurement);
				}else{
					// With no details left, the parent is soft-deleted. A bare ASMeasurement
					// carrying the detail's measurement source is enough, because
					// deleteASMeasurement only needs the id and the source.
					ASMeasurement asAsMeasurement = new ASMeasurement();
					asAsMeasurement.setASMeasurementId(mDeleteASMeasurementDetail.getASMeasurementId());
					asAsMeasurement.setSource(mDeleteASMeasurementDetail.getASMeasurementSource());
					deleteASMeasurement(asAsMeasurement);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteASMeasurementDetail : " + e);
			log.error(TAG + ":deleteASMeasurementDetail", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	//===================== Delete average for day,week,month and year

	/**
	 * Removes the user's ASDailyAverages of the days of fromDate and toDate, if the user has any daily averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASDailyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASDailyAverages" + " where "
				+ "UserId"
				+ " = " + userId, null);
		// The delete runs only if the user has any rows at all. Otherwise the statement is
		// skipped; the cursor is closed either way.
		if(mCursor.getCount()>0){
			// Only the two days of fromDate and toDate are removed, not the days between them.
			String sqlQueryDeleteDailyAve = "Delete from ASDailyAverages where MeasurementDate in " +
					"(strfTime('%Y-%m-%d', ?)," +
					"strfTime('%Y-%m-%d', ?)) and UserId = " + userId;

			database.execSQL(sqlQueryDeleteDailyAve, new Object[]{fromDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}


	/**
	 * Removes the user's ASWeeklyAverages of the weeks of fromDate and toDate, if the user has any weekly averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASWeeklyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASWeeklyAverages" + " where "
				+ "UserId"
				+ " = " + userId, null);
		if(mCursor.getCount()>0){
			String sqlQuery = "";
			// With FIRST_DAY_OF_WEEK 0, 'weekday 6' moves forward to the coming Saturday (or stays
			// on a Saturday), and '-6 days' goes back to that week's Sunday. A Wednesday therefore
			// maps to the Sunday three days before it.
			if (Constants.FIRST_DAY_OF_WEEK == 0) {
				sqlQuery = "Delete from ASWeeklyAverages where WeekStartDate in " +
						"(date(?,'start of day', 'weekday 6', '-6 days'), " +
						"date(?,'start of day', 'weekday 6', '-6 days')) and UserId =" + userId;
			}else{
				// Otherwise 'weekday 0' moves to the coming Sunday, and '-6 days' goes back to the
				// Monday that starts the week.
				sqlQuery = "Delete from ASWeeklyAverages where WeekStartDate in " +
						"(date(?,'start of day', 'weekday 0', '-6 days'), " +
						"date(?,'start of day', 'weekday 0', '-6 days')) and UserId =" + userId;
			}
			database.execSQL(sqlQuery, new Object[]{fromDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Removes the user's ASMonthlyAverages of the months of fromDate and toDate, if the user has any monthly averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASMonthlyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASMonthlyAverages" + " where "
				+ "UserId"
				+ " = " + userId, null);
		if(mCursor.getCount()>0){
			String sqlQueryDeleteMonthlyAve = "Delete from ASMonthlyAverages where " +
					"((Year = strfTime('%Y', ?) and Month =strfTime('%m',?))" +
					" or " + "(Year == strfTime('%Y',?) and Month = strfTime('%m',?)))" +
					" and " + "UserId = " + userId;

			// The four placeholders are the year and month of fromDate, then the year and month of
			// toDate, so each date is bound twice.
			database.execSQL(sqlQueryDeleteMonthlyAve, new Object[]{fromDate, fromDate, toDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Removes the user's ASYearlyAverages of the years of fromDate and toDate, if the user has any yearly averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASYearlyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASYearlyAverages" + " where "
				+ "UserId"
				+ "=" + userId, null);
		if(mCursor.getCount()>0){
			// Only the years of fromDate and toDate are removed. Equal years yield a single year.
			String sqlQueryDeleteYearlyAve = "Delete from ASYearlyAverages where Year in " +
					"(strfTime('%Y',?),strfTime('%Y',?)) and UserId =" + userId;

			database.execSQL(sqlQueryDeleteYearlyAve, new Object[]{fromDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}

}
