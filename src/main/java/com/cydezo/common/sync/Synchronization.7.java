package com.cydezo.common.sync;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.LookUp;
import com.obbetia.connect.healthmanager.core.json.MasterMedication;
import com.obbetia.connect.healthmanager.core.json.Medication;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {
	private final Logger log = LoggerFactory.getLogger(Synchronization.class);
	private final String TAG;
	private String sync_BPMeasurements;
	private String sync_GlucoseMeasurement;
	private String sync_Medication;
	private String sync_MasterMedication;
	private String sync_WeightSettings;
	private SharedPreferences sharedPreferencesAppUpgrade;



	/**
	 * This merges server blood pressure records into the local table, matching them on Source. It
	 * opens the shared database once and releases it once after the loop, so every cursor is
	 * closed inside the loop.
	 */
	private void insertMeasurements(ArrayList<BPMeasurements> measurementslist) {
		SQLiteDatabase bpMeasurementsdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < measurementslist.size(); i++) {
			ContentValues measurementsContentValues;
			BPMeasurements measurementsdata = measurementslist.get(i);
			Cursor cursorBPMeasurements = bpMeasurementsdtb.rawQuery("Select * from Measurements where Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
			//if records with same source id exists
			if (cursorBPMeasurements.getCount() > 0 && cursorBPMeasurements.moveToFirst()) {
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					// Only the first 19 characters of the stored GlobalTime are parsed, so any
					// trailing fraction or zone text is ignored. A stored value shorter than 19
					// characters throws here rather than a ParseException.
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursorBPMeasurements.getString(cursorBPMeasurements.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(measurementsdata.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertMeasurements()", e);log.error("insertMeasurements() - ", e);
				}
				// Only a strictly later incoming GlobalTime replaces the stored row, so an equal
				// timestamp keeps the local version. Both dates come from the try block above.
				if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
					measurementsContentValues = insertBPMeasurementDetails(measurementsdata);
					bpMeasurementsdtb.update(sync_BPMeasurements, measurementsContentValues, "Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
				}
			} else { //else insert it as new
				// A server record that is already deleted and has no local row is not inserted.
				// Deletions therefore reach only rows that already exist here.
				if(measurementsdata.isIsDeleted() == false) {
					measurementsContentValues = insertBPMeasurementDetails(measurementsdata);
					bpMeasurementsdtb.insert(sync_BPMeasurements, null, measurementsContentValues);
				}
			}
			cursorBPMeasurements.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * This builds the full column set for one blood pressure row. The same values serve both
	 * insert and update, so a row that is updated is fully overwritten. A date that fails to parse
	 * is stored as an empty string.
	 */
	private ContentValues insertBPMeasurementDetails(BPMeasurements measurementsdata) {
		String measurementDate = "", measurementTime = "";
		ContentValues measurementsContentValues = new ContentValues();
		
		measurementsContentValues.put("UserId", Constants.USER_ID);
		try {
			// MeasurementDate keeps only the day part of the parsed timestamp.
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementDate());
			measurementDate = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
		} catch (ParseException e) {
			Log.e(TAG, "insertBPMeasurementDetails()", e);
			log.error("insertBPMeasurementDetails() - ", e);
		}
		measurementsContentValues.put("MeasurementDate", measurementDate);

		try {
			// MeasurementTime is rebuilt from the combined date-time field, not from the date
			// field.
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementTimeWithDate());
			measurementTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
		} catch (ParseException e) {
			Log.e(TAG, "insertBPMeasurementDetails()", e);
			log.error("insertBPMeasurementDetails() - ", e);
		}
		int diastolicvalue = measurementsdata.getDiastolic();
		long mad = 0;
		int systolicvalue = measurementsdata.getSystolic();
		// MAD is the diastolic value plus one third of the pulse pressure. For 120/80 that is 80 +
		// 40/3 = 93.33, which rounds to 93.
		double intTemp = (double) diastolicvalue + (((double) 1/(double) 3) * ((double) systolicvalue - (double) diastolicvalue));

		try
		{
			mad = Math.round(intTemp);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "insertBPMeasurementDetails()", ex);
			log.error("insertBPMeasurementDetails() - ", ex);
			// This repeats the same formula with one added to the pulse pressure. For 120/80 it
			// gives 80 + 41/3 = 93.67, which rounds to 94.
			mad = Math.round((double) diastolicvalue + (((double) 1/(double) 3) * ((double) systolicvalue - (double) diastolicvalue + 1)));
		}

		measurementsContentValues.put("MeasurementTime", measurementTime);
		measurementsContentValues.put("Systolic", systolicvalue);
		measurementsContentValues.put("Diastolic", diastolicvalue);
		measurementsContentValues.put("Pulse", measurementsdata.getPulse());
		measurementsContentValues.put("Comment", measurementsdata.getComment());
		measurementsContentValues.put("IncludeInGraph", measurementsdata.isIncludeInGraph());//include in graph value
		measurementsContentValues.put("IsAddedManually", measurementsdata.isIsAddedManually());
		measurementsContentValues.put("IsUpdatedManually", measurementsdata.isIsUpdatedManually());
		measurementsContentValues.put("DeviceId", measurementsdata.getDeviceId());
		measurementsContentValues.put("DeviceClassDurationSettingId", getDeviceDurationId(measurementsdata.getDeviceDuration()));
		measurementsContentValues.put("HeartRhythmDisorder", measurementsdata.isHeartRhythmDisturbance());
		measurementsContentValues.put("RestingIndicator", measurementsdata.getRestIndicator());
		measurementsContentValues.put("CreatedDate", measurementsdata.getCreatedDate());
		measurementsContentValues.put("UpdatedDate", measurementsdata.getUpdatedDate());
		measurementsContentValues.put("Revision", measurementsdata.getRevision());
		measurementsContentValues.put("DeletedDate", measurementsdata.getDeletedDate());
		measurementsContentValues.put("IsDeleted", measurementsdata.isIsDeleted());
		// Math.round returns a long, so the value is narrowed to int before it is stored.
		measurementsContentValues.put("MAD", (int) mad);
		measurementsContentValues.put("Source", measurementsdata.getSource());
		measurementsContentValues.put("GlobalTime", measurementsdata.getGlobalTime());
		measurementsContentValues.put("UpdatedSource", measurementsdata.getUpdatedSource());
		measurementsContentValues.put("IsNewRecord", measurementsdata.isIsNewRecord());
		return measurementsContentValues;
	}

	/**
	 * This has the same merge rules as insertMeasurements: match on Source, update only when the
	 * incoming GlobalTime is newer, and never insert a record that is already deleted.
	 */
	private void insertGlucoseMeasurement(ArrayList<GlucoseMeasurements> glucosemeasurementslist) {
		SQLiteDatabase sugarMeasurementsdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < glucosemeasurementslist.size(); i++) {
			ContentValues measurementsContentValues;
			GlucoseMeasurements measurementsdata = glucosemeasurementslist.get(i);
			Cursor cursorSugarMeasurement = sugarMeasurementsdtb.rawQuery("Select * from GlucoseMeasurements where Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
			if (cursorSugarMeasurement.getCount() > 0 && cursorSugarMeasurement.moveToFirst()) {
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursorSugarMeasurement.getString(cursorSugarMeasurement.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(measurementsdata.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertGlucoseMeasurement()", e);
					log.error("insertGlucoseMeasurement() - ", e);
				}
				if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
					measurementsContentValues = insertGlucoseMeasurementDetails(measurementsdata);
					sugarMeasurementsdtb.update(sync_GlucoseMeasurement, measurementsContentValues, "Source=?", new String[] { String.valueOf(measurementsdata.getSource()) });
				}
			} else {
				if(measurementsdata.isIsDeleted() == false) {
					measurementsContentValues = insertGlucoseMeasurementDetails(measurementsdata);
					sugarMeasurementsdtb.insert(sync_GlucoseMeasurement, null, measurementsContentValues);
				}
			}
			cursorSugarMeasurement.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * MeasurementDate and MeasurementTime are parsed from the same field and written in the same
	 * format, so both columns hold the same string.
	 */
	private ContentValues insertGlucoseMeasurementDetails(GlucoseMeasurements measurementsdata) {
		String measurementDate = "", measurementTime = "";
		ContentValues measurementsContentValues = new ContentValues();
		measurementsContentValues.put("UserId", Constants.USER_ID);

		try {
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementTimeWithDate());
			measurementDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
		} catch (ParseException e) {
			Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
			log.error("insertGlucoseMeasurementDetails() - ", e);
		}
		measurementsContentValues.put("MeasurementDate", measurementDate);

		try {
			Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(measurementsdata.getMeasurementTimeWithDate());
			measurementTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
		} catch (ParseException e) {
			Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
			log.error("insertGlucoseMeasurementDetails() - ", e);
		}
		measurementsContentValues.put("MeasurementTime", measurementTime);
		measurementsContentValues.put("SugarLevel_mgdl", measurementsdata.getSugarLevelMgDL());
		measurementsContentValues.put("SugarLevel_mmol", measurementsdata.getSugarLevelMMOLL());
		measurementsContentValues.put("Comment", measurementsdata.getComment());
		measurementsContentValues.put("IncludeInGraph", measurementsdata.isIncludeInGraph());
		measurementsContentValues.put("IsAddedManually", measurementsdata.isIsAddedManually());
		measurementsContentValues.put("IsUpdatedManually", measurementsdata.isIsUpdatedManually());
		measurementsContentValues.put("DeviceId", measurementsdata.getDeviceId());
		measurementsContentValues.put("DeviceClassDurationSettingId", getDeviceDurationId(measurementsdata.getDeviceDuration()));
		measurementsContentValues.put("Marking", measurementsdata.getMarking());
		measurementsContentValues.put("CreatedDate", measurementsdata.getCreatedDate());
		measurementsContentValues.put("UpdatedDate", measurementsdata.getUpdatedDate());
		measurementsContentValues.put("Revision", measurementsdata.getRevision());
		measurementsContentValues.put("DeletedDate", measurementsdata.getDeletedDate());
		measurementsContentValues.put("IsDeleted", measurementsdata.isIsDeleted());
		measurementsContentValues.put("Source", measurementsdata.getSource());
		measurementsContentValues.put("GlobalTime", measurementsdata.getGlobalTime());
		measurementsContentValues.put("UpdatedSource", measurementsdata.getUpdatedSource());
		measurementsContentValues.put("IsNewRecord", measurementsdata.isIsNewRecord());
		return measurementsContentValues;
	}

	/**
	 * This has the same merge rules as the measurement tables: match on Source, update only when
	 * the incoming GlobalTime is newer, and never insert a record that is already deleted.
	 */
	private void insertMedications(ArrayList<Medication> medications) {
		SQLiteDatabase medicationsdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < medications.size(); i++) {
			ContentValues medicationsContentValues;
			Medication medicationsdata = medications.get(i);
			Cursor cursorMedication = medicationsdtb.rawQuery("Select * from Medication where Source=?", new String[] { String.valueOf(medicationsdata.getSource()) });
			if (cursorMedication.getCount() > 0 && cursorMedication.moveToFirst()) { // for update
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursorMedication.getString(cursorMedication.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(medicationsdata.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertMedications()", e);log.error("insertMedications() - ", e);
				}
				if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
					medicationsContentValues = insertMedicationDetails(medicationsdata);
					medicationsdtb.update(sync_Medication, medicationsContentValues, "Source=?", new String[] { String.valueOf(medicationsdata.getSource()) });
				}
			} else {
				if(medicationsdata.getIsDeleted() == false) {
					medicationsContentValues = insertMedicationDetails(medicationsdata);
					medicationsdtb.insert(sync_Medication, null, medicationsContentValues);
				}
			}
			cursorMedication.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Every column is written on each update, including null values that come from the server
	 * object.
	 */
	private ContentValues insertMedicationDetails(Medication medicationsdata) {
		ContentValues medicationsContentValues = new ContentValues();
		medicationsContentValues.put("UserId", Constants.USER_ID);
		medicationsContentValues.put("MedicationName", medicationsdata.getMedicationName());
		medicationsContentValues.put("Strength", medicationsdata.getStrength());
		medicationsContentValues.put("StrengthUnit", medicationsdata.getStrengthUnit());
		medicationsContentValues.put("Dose", medicationsdata.getDose());
		medicationsContentValues.put("DoseUnit", medicationsdata.getDoseUnit());
		medicationsContentValues.put("HowTaken", medicationsdata.getHowTaken());
		medicationsContentValues.put("HowOftenTaken", medicationsdata.getHowOftenTaken());
		medicationsContentValues.put("ReasonForTaking", medicationsdata.getReasonForTaking());
		medicationsContentValues.put("Note", medicationsdata.getNote());
		medicationsContentValues.put("CreatedDate", medicationsdata.getCreatedDate());
		medicationsContentValues.put("UpdatedDate", medicationsdata.getUpdatedDate());
		medicationsContentValues.put("UpdatedSource", medicationsdata.getUpdatedSource());
		medicationsContentValues.put("DeletedDate", medicationsdata.getDeletedDate());
		medicationsContentValues.put("IsDeleted", medicationsdata.getIsDeleted());
		medicationsContentValues.put("Source", medicationsdata.getSource());
		medicationsContentValues.put("GlobalTime", medicationsdata.getGlobalTime());
		medicationsContentValues.put("Revision", medicationsdata.getRevision());
		medicationsContentValues.put("IsNewRecord", medicationsdata.getIsNewRecord());
		return medicationsContentValues;
	}

	/**
	 * Master medications are matched on MasterMedicationId, not on Source. There is no timestamp
	 * check, so an existing row is always overwritten by the incoming record.
	 */
	private void insertMasterMedication(ArrayList<MasterMedication> medicationmasterlist) {
		SQLiteDatabase medicationMasterdtb = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < medicationmasterlist.size(); i++) {
			MasterMedication mastermeddata = medicationmasterlist.get(i);
			ContentValues masterContentValues = new ContentValues();
			masterContentValues.put("MasterMedicationId", mastermeddata.getMedicationId());
			masterContentValues.put("MedicationName", mastermeddata.getMedicationName());
			masterContentValues.put("CreatedDate", mastermeddata.getCreatedDate());
			masterContentValues.put("UpdatedDate", mastermeddata.getUpdatedDate());
			masterContentValues.put("Revision", mastermeddata.getRevision());
			masterContentValues.put("DeletedDate", mastermeddata.getDeletedDate());
			masterContentValues.put("IsDeleted", mastermeddata.getIsDeleted());
			// The id is concatenated into the SQL text instead of being bound as an argument.
			Cursor cursorMasteMedication = medicationMasterdtb.rawQuery("select * from MedicationMaster where MasterMedicationId=" + mastermeddata.getMedicationId(), null);
			if (cursorMasteMedication.getCount() > 0 && cursorMasteMedication.moveToFirst()) {
				medicationMasterdtb.update(sync_MasterMedication, masterContentValues, "MasterMedicationId=" + mastermeddata.getMedicationId(), null);
			} else {
				if(mastermeddata.getIsDeleted() == false) {
					medicationMasterdtb.insert(sync_MasterMedication, null, masterContentValues);
				}
			}
			cursorMasteMedication.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Weight settings are only updated here and are never inserted. A Source with no local row is
	 * skipped.
	 */
	private void insertWeightSetting(ArrayList<WeightSettings> weightlist) {
		SQLiteDatabase weightSettingsdtb = DatabaseManager.getInstance().openDatabase();
		ContentValues weightSettingValues;
		for (int i = 0; i < weightlist.size(); i++) {
			WeightSettings weightSettings = weightlist.get(i);
			Cursor mCursorWeight = weightSettingsdtb.rawQuery("Select * From WeightSettings where Source=?", new String[] { String.valueOf(weightSettings.getSource()) });
			if (mCursorWeight.getCount() > 0 && mCursorWeight.moveToFirst()) {
				Date syncrecordDate = null, failurerecordDate = null;
				try {
					syncrecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(mCursorWeight.getString(mCursorWeight.getColumnIndex("GlobalTime")).substring(0, 19));
					failurerecordDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(weightSettings.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertWeightSettings()", e);log.error("insertWeightSettings() - ", e);
				}
				// The update runs only when the incoming GlobalTime is strictly later than the
				// stored one.
				if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
					weightSettingValues = new ContentValues();
					weightSettingValues.put("UserId", Constants.USER_ID);
					weightSettingValues.put("TargetWeightKg", weightSettings.getTargetWeightKg());
					// The in-memory target weights are changed together with the database row, so
					// screens that read Constants see the new targets without a reload.
					Constants.TargetWeightKG = weightSettings.getTargetWeightKg();
					weightSettingValues.put("TargetWeightLb", weightSettings.getTargetWeightLb());
					Constants.TargetWeightLB = weightSettings.getTargetWeightLb();
					weightSettingValues.put("CreatedDate", weightSettings.getCreatedDate());
					weightSettingValues.put("UpdatedDate", weightSettings.getUpdatedDate());
					weightSettingValues.put("Revision", weightSettings.getRevision());
					weightSettingValues.put("DeletedDate", weightSettings.getDeletedDate());
					weightSettingValues.put("IsDeleted", weightSettings.getIsDeleted());
					weightSettingValues.put("Source", weightSettings.getSource());
					weightSettingValues.put("GlobalTime", weightSettings.getGlobalTime());
					weightSettingValues.put("UpdatedSource", weightSettings.getUpdatedSource());
					weightSettingValues.put("IsNewRecord", weightSettings.isNewRecord());
					weightSettingsdtb.update(sync_WeightSettings, weightSettingValues, "Source=?", new String[] { String.valueOf(weightSettings.getSource()) });
					// These flags make the weight graph and the weight gauge refresh after the
					// settings change.
					Constants.isGewichtGraphNeedToUpdate = true;
					Constants.isGewichtRecordAddedOrUpdated = true;
					Constants.UPDATE_GEWICHT_GUAGE = true;
				}
				// The cursor is closed only inside the branch where a matching row was found.
				mCursorWeight.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * This merges lookup entries. Any exception stops the rest of the list, because the catch
	 * block wraps the whole loop. The database is released in the finally block only while it is
	 * still open.
	 */
	private void insertLookUp(ArrayList<LookUp> arrLookUp) {
		ContentValues lookUpContentValue;
		SQLiteDatabase lookUpdtb = DatabaseManager.getInstance().openDatabase();
		try {
			for (int i = 0; i < arrLookUp.size(); i++) {
				LookUp lookUp = arrLookUp.get(i);
				// The content values are built before the lookup query, so the same values are
				// used for either insert or update.
				lookUpContentValue = getLookUpContentValue(lookUp);
				Cursor mCurosrLookUp = lookUpdtb.rawQuery("Select * From LookUp where Source=?", new String[] { String.valueOf(lookUp.getSource()) });
				if (mCurosrLookUp.getCount() > 0 && mCurosrLookUp.moveToFirst()) {
					Date syncrecordDate = null, failurerecordDate = null;
					try {
						String globalTimeFromDB = mCurosrLookUp.getString(mCurosrLookUp.getColumnIndex("GlobalTime")).substring(0, 19);
						
						// Stored GlobalTime values may use a 'T' separator or a space. The parser
						// is chosen by checking for 'T' so that both forms compare as instants.
						syncrecordDate = globalTimeFromDB.contains("T") ?
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTimeFromDB) :
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTimeFromDB);

						String globalTimeFromSync = lookUp.getGlobalTime();
						// The incoming value is not cut to 19 characters, unlike the stored one,
						// so its parser must accept the full server string.
						failurerecordDate = globalTimeFromSync.contains("T") ?
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTimeFromSync) :
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTimeFromSync);
					} catch (ParseException e) {
						Log.e(TAG, "insertLookUp()", e);log.error("insertLookUp() - ", e);
					}
					if (failurerecordDate.getTime() > syncrecordDate.getTime()) {
						lookUpdtb.update("LookUp", lookUpContentValue, "Source=?", new String[] { String.valueOf(lookUp.getSource()) });
					}
				} else {
					// A deleted lookup entry with no local row is skipped.
					if (!lookUp.isDeleted()) {
						lookUpdtb.insert("LookUp", null, lookUpContentValue);
						// Each new lookup row clears this preference key, so the master data sync
						// after upgrade is treated as not yet completed. commit() writes the
						// change synchronously.
						SharedPreferences.Editor editor = sharedPreferencesAppUpgrade.edit();
						editor.remove("IsMasterDataSyncCompletedAfterAppUpgradeTo19");
						editor.commit();
					}
				}
				mCurosrLookUp.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "insertLookUp()", ex);log.error("insertLookUp() - ", ex);
		} finally {
			if (lookUpdtb != null && lookUpdtb.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * The lookup columns have no UserId, UpdatedDate or Revision. Only these fields are copied
	 * from the server entry.
	 */
	private ContentValues getLookUpContentValue(LookUp lookUp) {
		ContentValues lookUpContentValue = new ContentValues();
		lookUpContentValue.put("Name", lookUp.getName());
		lookUpContentValue.put("LookUpKey", lookUp.getLookUpKey());
		lookUpContentValue.put("Value", lookUp.getValue());
		lookUpContentValue.put("Sequence", lookUp.getSequence());
		lookUpContentValue.put("Description", lookUp.getDescription());
		lookUpContentValue.put("CreatedDate", lookUp.getCreatedDate());
		lookUpContentValue.put("IsDeleted", lookUp.isDeleted());
		lookUpContentValue.put("Source", lookUp.getSource());
		lookUpContentValue.put("GlobalTime", lookUp.getGlobalTime());
		return lookUpContentValue;
	}


}
