package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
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
	 * Process AsMeasurement for sync.
	 *
	 * @param asMeasurementList The as measurement list.
	 */
	public void processASMeasurementsForSync(ArrayList<ASMeasurement> asMeasurementList) {

		if(asMeasurementList != null) {

			try {

				ArrayList<ASMeasurement> newAsMeasurementList = new ArrayList<>();
				ArrayList<ASMeasurement> updateAsMeasurementList = new ArrayList<>();

				//List of Measurements details for updating
				ArrayList<ASMeasurementDetail> measurementDetailList = new ArrayList<>();

				for(ASMeasurement downloadAsMeasurement : asMeasurementList) {

					Date measurementDate = null;
					Date existingMeasurementDate = null;

					//Checking existing asMeasurement by usrId and source of device.
					ASMeasurement existingAsMeasurement = this.checkASMeasurementAlreadyExistsByUserId(downloadAsMeasurement.getUserId(),downloadAsMeasurement.getSource(),0);
					if(existingAsMeasurement != null) {

						try {

							//Parse existing asMeasurement globaltime
							existingMeasurementDate = Constants.getDateStringToDateFormationParse(existingAsMeasurement.getGlobalTime().substring(0,19),com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false);

							//Parse download asMeasurement globaltime
							measurementDate = Constants.getDateStringToDateFormationParse(downloadAsMeasurement.getGlobalTime().substring(0,19),com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false);

						} catch (Exception e) {
							log.error(TAG+"processASMeasurementsForSync :- Error parsing existing/download date of asMeasurement"+e);
						}

						// If either parse above failed, one of the dates is still null and this
						// line throws. The outer catch then stops the whole sync batch, and
						// nothing has been written yet.
						if (measurementDate.getTime() != existingMeasurementDate.getTime()) {
							//Takes all asmeasurement details for updation, if the global time of asMeasurement does't match with existing one.
							downloadAsMeasurement.setASMeasurementId(existingAsMeasurement.getASMeasurementId());
							updateAsMeasurementList.add(downloadAsMeasurement);

							for(ASMeasurementDetail downloadAsMeasurementDetail: downloadAsMeasurement.getASMeasurementDetails()){
								downloadAsMeasurementDetail.setASMeasurementId(downloadAsMeasurement.getASMeasurementId());
								measurementDetailList.add(downloadAsMeasurementDetail);
							}
						}
					} else {

						//Checking existing asMeasurement by usrId and date.
						existingAsMeasurement = this.checkASMeasurementAlreadyExistsByUserId(downloadAsMeasurement.getUserId(), downloadAsMeasurement.getMeasurementDate());

						if (existingAsMeasurement != null) {

						try {

							//Parse existing asMeasurement globaltime
							existingMeasurementDate = Constants.getDateStringToDateFormationParse(existingAsMeasurement.getGlobalTime().substring(0,19),com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false);

							//Parse download asMeasurement globaltime
							measurementDate = Constants.getDateStringToDateFormationParse(downloadAsMeasurement.getGlobalTime().substring(0, 19), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);

							} catch (Exception e) {
								log.error(TAG+"processASMeasurementsForSync :- Error parsing existing/download date of asMeasurement"+e);
							}
						}

						if(existingAsMeasurement != null){

							// A local row found by user and date is soft-deleted only when the
							// download's global time is strictly later. The download then takes
							// its place as a new insert.
							if(measurementDate.getTime() > existingMeasurementDate.getTime()){

								//Delete existing asmeasurement
								this.deleteASMeasurementAfterSync(existingAsMeasurement);
							}
						}

						// This repeats the test at line 95, so a record is inserted only when no
						// local row exists or the download is strictly newer. When the times are
						// equal or the local row is newer, the download is dropped.
						if(existingAsMeasurement == null || (measurementDate.getTime() > existingMeasurementDate.getTime())) {
							newAsMeasurementList.add(downloadAsMeasurement);
						}
					}
				}

				if(newAsMeasurementList.size() > 0) {

					//Insert data synced from cloud.
					this.insertASMeasurementListForSync(newAsMeasurementList);
				}

				// This must run after insertASMeasurementListForSync. That call stamps each detail
				// with the new parent row id, and the detail inserts and the totals lookup below
				// depend on that id.
				for(ASMeasurement assMeasurement : newAsMeasurementList){

					if(assMeasurement.getASMeasurementDetails().size() > 0){

						//Insert the asmeasurement details.
						this.insertASMeasurementDetailListForSync(assMeasurement.getASMeasurementDetails());

						ASMeasurement newASMeasurement = new ASMeasurement();
						ArrayList<ASMeasurementDetail> measurementDetails = new ArrayList<>();

						//Get all measurement details by id.
						measurementDetails = this.getAllMeasurementDetailsByASMeasurementMasterId(assMeasurement.getASMeasurementDetails().get(0).getASMeasurementId());

						if (measurementDetails != null && measurementDetails.size() > 0) {

							//Get asmeasurement by details.
							newASMeasurement = Utilities.getASMeasurementsToInsert(measurementDetails, assMeasurement.getASMeasurementDetails().get(0).getMeasurementDate());
							newASMeasurement.setASMeasurementId(assMeasurement.getASMeasurementDetails().get(0).getASMeasurementId());
							newASMeasurement.setSource(measurementDetails.get(0).getASMeasurementSource());

							//Updating asMeasurement.
							this.updateASMeasurement(newASMeasurement, false);
						}
					}
				}

				if(updateAsMeasurementList.size() > 0) {

					//Updating AsMeasurement data sync from the cloud
					this.updateASMeasurementListForSync(updateAsMeasurementList);
				}
				
				if(measurementDetailList.size() > 0) {

					ArrayList<ASMeasurementDetail> insertASMeasurementDetails = new ArrayList<>();

					ArrayList<ASMeasurementDetail> updateASMeasurementDetails = new ArrayList<>();

					for (ASMeasurementDetail measurementDetail : measurementDetailList) {

						ASMeasurementDetail existingAsMeasurementDetail = this.checkASMeasurementDetailAlreadyExistsByUserId(measurementDetail.getUserId(),measurementDetail.getSource());

						if (existingAsMeasurementDetail == null) {
							insertASMeasurementDetails.add(measurementDetail);
						} else {

							Date measurementDate = null;

							String existingDate = existingAsMeasurementDetail.getGlobalTime();

							existingDate = existingDate.substring(0, 19);

							Date existingMeasurementDate = this.getUTCFormatedDate(existingDate);

							String downloadSyncDate = measurementDetail.getGlobalTime().substring(0, 19);

							measurementDate = this.getUTCFormatedDate(downloadSyncDate);

							if (measurementDate.getTime() > existingMeasurementDate.getTime()) {

								measurementDetail.setASMeasurementDetailId(existingAsMeasurementDetail.getASMeasurementDetailId());

								updateASMeasurementDetails.add(measurementDetail);
							}
						}

						//Insert new asmeasurementdetails
						this.insertASMeasurementDetailListForSync(insertASMeasurementDetails);

						//Update asmeasurementdetails
						this.updateASMeasurementDetailListForSync(updateASMeasurementDetails);

						insertASMeasurementDetails.clear();

						updateASMeasurementDetails.clear();
					}
				}

				// This runs after the detail writes, so the totals are recomputed from the merged
				// details. A parent left with no details is soft-deleted.
				for(ASMeasurement asMeasurement : updateAsMeasurementList) {

					ASMeasurement oldAsMeasurement = new ASMeasurement();
					ArrayList<ASMeasurementDetail> measurementDetails = new ArrayList<>();

					//Get all details by id for updation
					measurementDetails = this.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurement.getASMeasurementId());

					if(measurementDetails != null && measurementDetails.size() > 0) {

						oldAsMeasurement = Utilities.getASMeasurementsToInsert(measurementDetails, asMeasurement.getMeasurementDate());

						oldAsMeasurement.setASMeasurementId(asMeasurement.getASMeasurementId());

						oldAsMeasurement.setSource(measurementDetails.get(0).getASMeasurementSource());

						//Updating asmeasurements for the parent table if details exist for the parent table.
						this.updateASMeasurement(oldAsMeasurement,false);

					} else {

						//Deleting the asmeasuremenet if parent table exist without any details.
						this.deleteASMeasurementAfterSync(asMeasurement);
					}
				}
			} catch(Exception e) {
				log.error("processASMeasurementsForSync() - " + e);
			}
		}
	}

	/**
	 * Each record gets its own insert. The method returns the row id of the last insert only, or 0
	 * if the list is empty or the first insert fails. insert returns -1 on failure, and then the
	 * detail ids are left unchanged.
	 */
	public int insertASMeasurementListForSync(ArrayList<ASMeasurement> asMeasurementList) {

		SQLiteDatabase writeDB = null;
		int insertId = 0;
		try {

			writeDB = DatabaseManager.getInstance().openDatabase();

			for(ASMeasurement asMeasurement : asMeasurementList) {

				ContentValues cv = new ContentValues();

				cv.put("UserId", asMeasurement.getUserId());
				cv.put("MeasurementDate", asMeasurement.getMeasurementDate());
				cv.put("DailyCalConsumption", asMeasurement.getDailyCalConsumption());
				cv.put("FatBurntGram", asMeasurement.getFatBurntGram());
				cv.put("FatBurntOunce", asMeasurement.getFatBurntOunce());
				cv.put("SmileLevel", asMeasurement.getSmileLevel());
				cv.put("TotalDuration", asMeasurement.getTotalDuration());
				cv.put("TotalNormalDuration", asMeasurement.getTotalNormalDuration());
				cv.put("TotalIntensiveDuration", asMeasurement.getTotalIntensiveDuration());
				cv.put("TotalSteps", asMeasurement.getTotalSteps());
				cv.put("TotalStepsWalked", asMeasurement.getTotalStepsWalked());
				cv.put("TotalStepsRun", asMeasurement.getTotalStepsRun());
				cv.put("TotalDistanceKm", asMeasurement.getTotalDistanceKm());
				cv.put("TotalNormalDistanceKm", asMeasurement.getTotalNormalDistanceKm());
				cv.put("TotalIntensiveDistanceKm", asMeasurement.getTotalIntensiveDistanceKm());
				cv.put("TotalDistanceMiles", asMeasurement.getTotalDistanceMiles());
				cv.put("TotalNormalDistanceMiles", asMeasurement.getTotalNormalDistanceMiles());
				cv.put("TotalIntensiveDistanceMiles", asMeasurement.getTotalIntensiveDistanceMiles());
				cv.put("StrideWalkCm", asMeasurement.getStrideWalkCm());
				cv.put("StrideRunCm", asMeasurement.getStrideRunCm());
				cv.put("DeviceId", asMeasurement.getDeviceId());

				try {
					// BMR and Goal fall back to the current user's activity sensor settings when
					// the download value is 0 or negative, or when the getter throws.
					if (asMeasurement.getBMR() > 0) {
						cv.put("BMR", asMeasurement.getBMR());
					} else {
						cv.put("BMR", Constants.currentUserActivitySensorSettings.getBMR());
					}
				} catch (Exception e){
					cv.put("BMR", Constants.currentUserActivitySensorSettings.getBMR());
				}

				try {
					if (asMeasurement.getGoal() > 0) {
						cv.put("Goal", asMeasurement.getGoal());
					} else {
						cv.put("Goal", Constants.currentUserActivitySensorSettings.getGoalSteps());
					}
				} catch (Exception e){
					cv.put("Goal", Constants.currentUserActivitySensorSettings.getGoalSteps());
				}

				// GoalUnit falls back only when the getter throws. An empty or null unit from the
				// download is stored as is.
				try {
					cv.put("GoalUnit", asMeasurement.getGoalUnit());
				} catch (Exception e){
					cv.put("GoalUnit", Constants.currentUserActivitySensorSettings.getGoalUnit());
				}

				cv.put("CreatedDate", asMeasurement.getCreatedDate());
				cv.put("UpdatedDate", asMeasurement.getUpdatedDate());
				cv.put("DeletedDate", asMeasurement.getDeletedDate());
				cv.put("IsDeleted", asMeasurement.isIsDeleted());

				cv.put("Revision", asMeasurement.getRevision());
				cv.put("GlobalTime", asMeasurement.getGlobalTime());
				cv.put("Source", asMeasurement.getSource());
				cv.put("UpdatedSource", asMeasurement.getUpdatedSource());

				// CalorieGoal always comes from the current user's settings and never from the
				// downloaded record.
				cv.put("CalorieGoal", Constants.currentUserActivitySensorSettings.getCalorieGoal());

				cv.put("IsPartiallyTransferData", asMeasurement.isIsPartiallyTransferData());

				// The cast to int keeps the row id as long as it fits in int range.
				insertId = (int) writeDB.insert("ASMeasurements", null, cv);

				if(insertId > 0) {

					for(ASMeasurementDetail asMeasurementDetail : asMeasurement.getASMeasurementDetails()) {
						asMeasurementDetail.setASMeasurementId(insertId);
					}
				}
			}

		} catch(Exception e) {
			log.error(TAG+":"+"insertASMeasurementListForSync"+e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return insertId;
	}

	/**
	 * The method first filters the list. A detail is kept when no local row matches its user, date
	 * and time, or when the download's global time is strictly later. In that case the older local
	 * row is soft-deleted first. The method returns the id of the last inserted row, or 0 if
	 * nothing was inserted.
	 */
	public int insertASMeasurementDetailListForSync(ArrayList<ASMeasurementDetail> asMeasurementDetailList) {

		SQLiteDatabase writeDB = null;
		int insertId = 0;
		ArrayList<ASMeasurementDetail> downloadDetailsList = new ArrayList<>();
		try {

			writeDB = DatabaseManager.getInstance().openDatabase();

			for(ASMeasurementDetail asMeasurementDetail : asMeasurementDetailList) {


				ASMeasurementDetail asMeasurementDetailOld = this.checkASMeasurementDetailAlreadyExistsByUserId(asMeasurementDetail.getUserId(),asMeasurementDetail.getMeasurementDate(), asMeasurementDetail.getMeasurementTime());

				Date measurementDate = null;
				Date existingMeasurementDate = null;

				if(asMeasurementDetailOld != null){

					String oldDate = asMeasurementDetailOld.getGlobalTime();
					// Only the first 19 characters are compared, for example "2020-01-02T03:04:05"
					// taken from "2020-01-02T03:04:05.123Z". Fractions of a second and zone
					// suffixes are ignored, and a shorter string throws.
					oldDate = oldDate.substring(0,19);
					existingMeasurementDate = this.getUTCFormatedDate(oldDate);

					String syncDate = asMeasurementDetail.getGlobalTime().substring(0,19);
					measurementDate = this.getUTCFormatedDate(syncDate);
				}

				// existingMeasurementDate is set only when a local row exists. The null check on
				// the left keeps the comparison from running with no row.
				if(asMeasurementDetailOld != null && existingMeasurementDate.getTime() < measurementDate.getTime()){

					this.deleteASMeasurementDetail(asMeasurementDetailOld, false);

				}

				if(asMeasurementDetailOld == null || existingMeasurementDate.getTime() < measurementDate.getTime()) {
					downloadDetailsList.add(asMeasurementDetail);
				}
			}

			for(ASMeasurementDetail asMeasurementDetail : downloadDetailsList) {

				ContentValues cv = new ContentValues();

				cv.put("UserId", asMeasurementDetail.getUserId());
				cv.put("ASMeasurementID", asMeasurementDetail.getASMeasurementId());
				cv.put("MeasurementDate", asMeasurementDetail.getMeasurementDate());
				cv.put("MeasurementTime", asMeasurementDetail.getMeasurementTime());
				cv.put("NormalDuration", asMeasurementDetail.getNormalDuration());
				cv.put("IntensiveDuration", asMeasurementDetail.getIntensiveDuration());
				cv.put("StepWalked", asMeasurementDetail.getStepWalked());
				cv.put("StepRun", asMeasurementDetail.getStepRun());
				cv.put("Comment", asMeasurementDetail.getComment());
				cv.put("IncludeInGraph", asMeasurementDetail.isIncludeInGraph());
				cv.put("IsAddedManually", asMeasurementDetail.isIsAddedManually());
				cv.put("IsUpdatedManually", asMeasurementDetail.isIsUpdatedManually());
				cv.put("DeviceId", asMeasurementDetail.getDeviceId());
				cv.put("CreatedDate", asMeasurementDetail.getCreatedDate());
				cv.put("UpdatedDate", asMeasurementDetail.getUpdatedDate());
				cv.put("DeletedDate", asMeasurementDetail.getDeletedDate());
				cv.put("IsDeleted", asMeasurementDetail.isIsDeleted());

				cv.put("Revision", asMeasurementDetail.getRevision());
				cv.put("GlobalTime", asMeasurementDetail.getGlobalTime());
				cv.put("Source", asMeasurementDetail.getSource());
				cv.put("UpdatedSource", asMeasurementDetail.getUpdatedSource());

				insertId = (int) writeDB.insert("ASMeasurementDetails", null, cv);
			}

		} catch(Exception e) {
			log.error(TAG+":"+"insertASMeasurementDetailListForSync"+e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return insertId;
	}

	/**
	 * This is a soft delete. It sets IsDeleted, the deleted date and a new global time, then
	 * writes a history row. When isUpdate is true, the parent totals are recomputed from the
	 * remaining details. If none remain, the parent is deleted.
	 */
	public void deleteASMeasurementDetail(ASMeasurementDetail asMeasurementDetailObj, boolean isUpdate) {

		SQLiteDatabase writeDB = null;
		try {

			writeDB = DatabaseManager.getInstance().openDatabase();

			Date date = new Date();
			// The deleted date is formatted without the last flag and the global time with it. The
			// global time is the value later syncs compare against.
			String dateCreated = Constants.getDateFormatting(date,com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
			String globalTimeDate = Constants.getDateFormatting(date,com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
			String source = asMeasurementDetailObj.getSource();
			// The updated source is built from the app type and device id plus the tail of the old
			// source from "ASD" onward. If the source has no "ASD", indexOf returns -1 and
			// substring throws, so no row is updated.
			asMeasurementDetailObj.setUpdatedSource(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("ASD"), source.length()));

			ContentValues cv = new ContentValues();

			cv.put("IsDeleted", true);
			cv.put("DeletedDate", dateCreated);
			cv.put("GlobalTime", globalTimeDate);
			cv.put("UpdatedSource", asMeasurementDetailObj.getUpdatedSource());

			// updating row
			int row = writeDB.update("ASMeasurementDetails", cv, "ASMeasurementDetailID=" + asMeasurementDetailObj.getASMeasurementDetailId(), null);

			// History and parent updates happen only when a row with this detail id actually
			// changed.
			if(row > 0){

				//Insert ASMeasurement details History
				this.insertASMeasurementDetailHistory(asMeasurementDetailObj.getASMeasurementDetailId());

				if(isUpdate) {

					ArrayList<ASMeasurementDetail> measurementDetails;

					//Get all measurement details by id for updation.
					measurementDetails = this.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurementDetailObj.getASMeasurementId());

					if (measurementDetails != null && measurementDetails.size() > 0) {

						//Get asmeasurement by details for updation
						ASMeasurement newASMeasurement = Utilities.getASMeasurementsToInsert(measurementDetails, measurementDetails.get(0).getMeasurementDate());
						newASMeasurement.setSource(measurementDetails.get(0).getASMeasurementSource());

						//Updating the asmeasurement table.
						this.updateASMeasurement(newASMeasurement);

					} else {

						//Deleting the asmeasurement if details data does't exist.
						ASMeasurement newASMeasurement = new ASMeasurement();
						newASMeasurement.setASMeasurementId(asMeasurementDetailObj.getASMeasurementId());
						newASMeasurement.setSource(asMeasurementDetailObj.getASMeasurementSource());
						this.deleteASMeasurement(newASMeasurement);
					}
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "deleteASMeasurementDetail : " + e);
			log.error(TAG+":"+"deleteASMeasurementDetail"+e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
}
