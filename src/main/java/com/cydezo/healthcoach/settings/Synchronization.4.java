package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGlucoseDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGlucoseLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.json.SynchronizationResponse;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceClassInfoDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.google.gson.Gson;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.util.BleApi;

import java.text.ParseException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

	private final Logger log = LoggerFactory.getLogger(Synchronization.class);
	
	private final String TAG;

	private boolean uploadComplete;
	private boolean downloadComplete;
	private boolean uploadStatus;

	private CommonDataHelper commonDataHelper;
	private DeviceDataHelper deviceDataHelper;
	private BlutDruckDataHelper bloodPressureDataHelper;
	private GewichtDataHelper scaleDataHelper;
	private GlucoseDataHelper glucoseDataHelper;
	private ActivitySensorDataHelper activitySensorDataHelper;
	private SleepDataHelper sleepDataHelper;
	private DeviceClassInfoDataHelper deviceClassInfoDataHelper;

	private String sync_DeviceClientRelationship;
	private String sync_DeviceClientDetails;
	private String sync_ObbetiaDevices;

	private SharedPreferences synchronizationPreferences;

	/**
	 * Applies one downloaded sync payload to the local store, table by table. It then refreshes
	 * cached device configurations and, only if the upload half has also finished, records the
	 * final sync status and notifies the UI. Sections run in a fixed order: settings and devices
	 * first, then measurements, then relationships and device configuration lookups.
	 */
	private void insertDownloadedRecords(String response) {

		OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();

		// Parses the whole sync payload in one pass. A null response makes Gson return null, and
		// the first getter call then throws a NullPointerException. Each section below runs only
		// when its list is present, so a partial payload updates only the tables it carries.
		SynchronizationResponse objSynchResponse = new Gson().fromJson(response, SynchronizationResponse.class);

		//For UserDetails
		if (objSynchResponse.getUserDetails() != null){
			try {
				// Only the first user record is stored, but the history entry counts every record
				// in the list. An empty, non-null list throws IndexOutOfBoundsException here, and
				// that is not caught by the ParseException handler.
				insertUserDetails((UserDetails) objSynchResponse.getUserDetails().get(0));
				if (!Constants.IS_GUEST) {
					insertSyncHistoryForDownload("User",	objSynchResponse.getUserDetails().size());
				}
			} catch (ParseException e) {
				Log.e(TAG,"insertDownloadedRecords()",e);
				log.error("insertDownloadedRecords() - ",e);
			}	
		}

		//For Settings
		if(objSynchResponse.getSettings() != null){
			// Same rule as user details: only element 0 is applied. This list is only
			// null-checked, so an empty list throws here.
			insertSettings((Settings) objSynchResponse.getSettings().get(0));
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Settings", objSynchResponse.getSettings().size());
			}
			overviewDataUpdateEvent.setSettingsUpdated(true);
            // The settings screen is notified right away, not in the batched notification at the
            // end. It therefore fires even when the upload half has not completed yet.
            BleApi.getNotificationInstance().post(new UpdateOtherScreenEvent());
		}

		//For Devices
		if(objSynchResponse.getDevices() != null && objSynchResponse.getDevices().size() > 0){
			insertDevices(objSynchResponse.getDevices());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Devices", objSynchResponse.getDevices().size());
			}
		}

		//For ObbetiaDevices
		if(objSynchResponse.getObbetiaDevices() != null && objSynchResponse.getObbetiaDevices().size() > 0){
			insertObbetiaDevices(objSynchResponse.getObbetiaDevices());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload(sync_ObbetiaDevices, objSynchResponse.getObbetiaDevices().size());
			}
		}

		//For DeviceClientRelationship
		if(objSynchResponse.getDeviceClientRelationship() != null && objSynchResponse.getDeviceClientRelationship().size() > 0){
			insertDeviceClientRelationship(objSynchResponse.getDeviceClientRelationship());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload(sync_DeviceClientRelationship, objSynchResponse.getDeviceClientRelationship().size());
			}
		}

		//For DeviceClientDetails
		if(objSynchResponse.getDeviceClientDetails() != null && objSynchResponse.getDeviceClientDetails().size() > 0){			
			insertDeviceClientDetails(objSynchResponse.getDeviceClientDetails());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload(sync_DeviceClientDetails, objSynchResponse.getDeviceClientDetails().size());
			}
		}
		
		//For GlucoseSettings
		if(objSynchResponse.getGlucoseSettings() != null && objSynchResponse.getGlucoseSettings().size() > 0){
			insertGlucoseSetting(objSynchResponse.getGlucoseSettings());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("GlucoseSettings", objSynchResponse.getGlucoseSettings().size());
			}
			overviewDataUpdateEvent.setGlucoseSettingsUpdated(true);
		}
		
		//For ASSettings
		if(objSynchResponse.getAsSettings() != null && objSynchResponse.getAsSettings().size() > 0){
			// Only the first activity sensor settings record is parsed and applied.
			updateActivitySensorSettingsFromJSONData(parseActivitySensorSettingsFromJSONData((ActivitySensorSettings) objSynchResponse.getAsSettings().get(0)));

			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ASSettings", objSynchResponse.getAsSettings().size());
			}
		}
		
		//For DeviceClassDurationSettings
		if(objSynchResponse.getDeviceClassDurationSettings() != null && objSynchResponse.getDeviceClassDurationSettings().size() > 0){
			insertDeviceClassDuration(objSynchResponse.getDeviceClassDurationSettings());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("DeviceClassDurationSettings", objSynchResponse.getDeviceClassDurationSettings().size());
			}
		}

		//For TBL_ScaleMeasurement
		if(objSynchResponse.getScaleMeasurement() != null && objSynchResponse.getScaleMeasurement().size() > 0){
			insertScaleMeasurement(objSynchResponse.getScaleMeasurement());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ScaleMeasurement", objSynchResponse.getScaleMeasurement().size());
			}

			// Averages are rebuilt after the insert so that the gauges and graphs flagged below
			// read totals that include the new rows. The same pattern applies to blood pressure,
			// glucose, activity and sleep.
			scaleDataHelper.reCalculateAverages(Constants.USER_ID);

			// These static flags are read by other screens. Raising them here lets views redraw
			// lazily even if no event is posted below.
			Constants.isGewichtGraphNeedToUpdate = true;
			Constants.isGewichtRecordAddedOrUpdated = true;
			Constants.isScaleLandscapeGraphNeedToUpdate=true;
			Constants.UPDATE_GEWICHT_GUAGE = true;
			
			overviewDataUpdateEvent.setScaleDataUpdated(true);
		}

		//For TBL_Measurements
		if(objSynchResponse.getBpMeasurement() != null && objSynchResponse.getBpMeasurement().size() > 0){
			insertMeasurements(objSynchResponse.getBpMeasurement());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Measurements", objSynchResponse.getBpMeasurement().size());
			}

			bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);

			Constants.isBlutDruckGraphNeedToUpdate = true;
			Constants.isBlutDruckRecordAddedOrUpdated = true;
			Constants.isBPLandscapeGraphNeedToUpdate=true;
			Constants.UPDATE_BLUTDRUCK_GUAGE = true;

			overviewDataUpdateEvent.setBloodPressureDataUpdated(true);
		}

		//For TBL_GlucoseMeasurement
		if(objSynchResponse.getGlucoseMeasurement() != null && objSynchResponse.getGlucoseMeasurement().size() > 0){
			insertGlucoseMeasurement(objSynchResponse.getGlucoseMeasurement());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("GlucoseMeasurement", objSynchResponse.getGlucoseMeasurement().size());
			}
			glucoseDataHelper.reCalculateAverages(Constants.USER_ID);

			Constants.isGlucoseGraphNeedToUpdate = true;
			Constants.isGlucoseRecordAddedOrUpdated = true;
			Constants.isGlucoseLandscapeGraphNeedToUpdate=true;
			Constants.UPDATE_GLUCOSE_GUAGE = true;

			overviewDataUpdateEvent.setGlucoseDataUpdated(true);
		}

		//For TBL_Medication
		if(objSynchResponse.getMedication() != null && objSynchResponse.getMedication().size() > 0){
			insertMedications(objSynchResponse.getMedication());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("Medication", objSynchResponse.getMedication().size());
			}

			Constants.isMedicationRecordAddedOrUpdated = true;
		}

		//For TBL_MedicationMaster
		if(objSynchResponse.getMedicationsMaster() != null && objSynchResponse.getMedicationsMaster().size() > 0){
			// The master medication, lookup and lookup-detail tables write no sync history entry,
			// unlike the other sections.
			insertMasterMedication(objSynchResponse.getMedicationsMaster());
		}
		
		//For LookupMaster
		if(objSynchResponse.getLookupMaster() != null && objSynchResponse.getLookupMaster().size() > 0){
			insertLookupMaster(objSynchResponse.getLookupMaster());
		}

		//For LookupDetails
		if(objSynchResponse.getLookupDetails() != null && objSynchResponse.getLookupDetails().size() > 0){
			insertLookupDetails(objSynchResponse.getLookupDetails());
			try {

				// A failure in the language refresh is logged and swallowed, so the lookup rows
				// inserted just before stay in place.
				commonDataHelper.updateLookUpDetailsForHCLanguages();
			}catch (Exception e){
				Log.e(TAG,"unable to update LookUpDetailsForLanguages",e);
				log.error("unable to update LookUpDetailsForLanguages - ",e);
			}
		}

		//For ProductOverview
		if(objSynchResponse.getProductOverview() != null && objSynchResponse.getProductOverview().size() > 0){
			insertProductOverview(objSynchResponse.getProductOverview());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverview", objSynchResponse.getProductOverview().size());
			}
		}

		//For ProductOverviewDetails
		if(objSynchResponse.getProductOverviewDetails() != null && objSynchResponse.getProductOverviewDetails().size() > 0){
			insertProductOverviewDetails(objSynchResponse.getProductOverviewDetails());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverviewDetails", objSynchResponse.getProductOverviewDetails().size());
			}
		}
		
		//For BPInfo
		if(objSynchResponse.getBpInfo() != null && objSynchResponse.getBpInfo().size() > 0){
			insertBPInfo(objSynchResponse.getBpInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("BPInfo", objSynchResponse.getBpInfo().size());
			}
		}
		
		//For GlucoseInfo
		if(objSynchResponse.getGlucoseInfo() != null && objSynchResponse.getGlucoseInfo().size() > 0){
			insertGlucoseInfo(objSynchResponse.getGlucoseInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("GlucoseInfo", objSynchResponse.getGlucoseInfo().size());
			}
		}
		
		//For ScaleInfo
		if(objSynchResponse.getScaleInfo() != null && objSynchResponse.getScaleInfo().size() > 0){
			insertScaleInfo(objSynchResponse.getScaleInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ScaleInfo", objSynchResponse.getScaleInfo().size());
			}
		}
		
		//For LegalInformation
		if(objSynchResponse.getLegalInformation() != null && objSynchResponse.getLegalInformation().size() > 0){
			insertLegalInformationList(objSynchResponse.getLegalInformation());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("LegalInformation", objSynchResponse.getLegalInformation().size());
			}
		}

		//For AppConfig
		if(objSynchResponse.getAppConfig() != null && objSynchResponse.getAppConfig().size() > 0){
			insertAppConfigSettings(objSynchResponse.getAppConfig());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("AppConfig", objSynchResponse.getAppConfig().size());
			}
		}
		
		//For ASMeasurement
		if(objSynchResponse.getAsMeasurement()!= null && objSynchResponse.getAsMeasurement().size() > 0 
				&& objSynchResponse.getAsMeasurementDetails()!= null && objSynchResponse.getAsMeasurementDetails().size() > 0){

			try {

				ArrayList<ASMeasurement>lASMeasurement = parseASMeasurement(objSynchResponse
						.getAsMeasurement());

				ArrayList<ASMeasurementDetail>lASMeasurementDetail = parseASMeasurementDetails(objSynchResponse
						.getAsMeasurementDetails());


				// Each detail is attached to its header by matching ID in a nested loop. The cost
				// is headers × details, for example 30 headers and 1,440 details give 43,200
				// comparisons. A detail whose ID matches no header is dropped without notice.
				for(ASMeasurement objASMeasurement : lASMeasurement){

					for(ASMeasurementDetail objASMeasurementDetail : lASMeasurementDetail){
						// The IDs are compared with ==. This is a value comparison only if both
						// getters return primitives.
						if(objASMeasurementDetail.getASMeasurementID() == objASMeasurement.getASMeasurementId()){

							objASMeasurement.getASMeasurementDetails().add(objASMeasurementDetail);
						}
					}

				}

				// Any exception in parsing or processing lands in the catch below. Activity flags
				// and sync history are then left unset for this run, while the other sections
				// continue.
				activitySensorDataHelper.processASMeasurementsForSync(lASMeasurement);
				activitySensorDataHelper.reCalculateAverages(Constants.USER_ID);

				Constants.isActivityGraphNeedToUpdate = true;
				Constants.isActivityRecordAddedOrUpdated = true;
				Constants.isActivityLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_ACTIVITY_GUAGE = true;

				overviewDataUpdateEvent.setActivityDataUpdated(true);
				if (!Constants.IS_GUEST) {
					insertSyncHistoryForDownload("ASMeasurements", objSynchResponse.getAsMeasurement().size());
					insertSyncHistoryForDownload("ASMeasurementDetails", objSynchResponse.getAsMeasurementDetails().size());
				}


			} catch (Exception e) {

				// The failure is only printed to stderr and never reaches TAG or the slf4j logger.
				e.printStackTrace();
			}
		}

		// Sleep records are sorted into inserts and updates against local rows. The server copy
		// wins only when compareGlobalTime says so.
		if(objSynchResponse.getSleepMaster() != null && objSynchResponse.getSleepMaster().size() > 0){

			ArrayList<SleepMeasurements>objMainSleepMeasurements = parseSleepMeasurementsFromJSONData(objSynchResponse.getSleepMaster());

			ArrayList<SleepDetails> objMainSleepDetails = new ArrayList<>();

			if(objSynchResponse.getSleepDetails() != null && objSynchResponse.getSleepDetails().size() > 0){

				// The details list goes through parseSleepDetailMeasurementsFromJSONData twice,
				// nesting one parse inside the other.
				objMainSleepDetails = parseSleepDetailMeasurementsFromJSONData(parseSleepDetailMeasurementsFromJSONData(objSynchResponse.getSleepDetails()));
			}

			ArrayList<SleepMeasurements>lSleepMeasurementsforInsert = new ArrayList<>();
			ArrayList<SleepMeasurements>lSleepMeasurementsforUpdate = new ArrayList<>();
			SleepMeasurements objSleepMeasurements = null;


			// Each master first collects its details, matched by sleep master ID, so that the
			// insert and update paths carry complete records.
			for(SleepMeasurements objMainSleepMeasurement : objMainSleepMeasurements){

				for(SleepDetails objMainSleepDetail : objMainSleepDetails){

					if(objMainSleepMeasurement.getSleepMasterId() == objMainSleepDetail.getSleepMasterId()){

						objMainSleepMeasurement.getSleepDetails().add(objMainSleepDetail);
					}
				}

				// A non-null result means a local record with the same source already exists. Its
				// global time is then compared with the incoming one.
				String globalTimeForSleepMaster = sleepDataHelper.checkMeasurementAlreadyExists(objMainSleepMeasurement.getSource());

				if(globalTimeForSleepMaster!=null)
				{
					if(compareGlobalTime(globalTimeForSleepMaster, objMainSleepMeasurement.getGlobalTime()))
					{
						// When the local copy is older, a duplicate with a positive ID is deleted
						// and replaced by a fresh insert. When no such duplicate is found, the
						// record goes to the update list instead.
						objSleepMeasurements = sleepDataHelper.checkDuplicateForUpdateWhileSync(objMainSleepMeasurement);

						if(objSleepMeasurements!=null && objSleepMeasurements.getSleepMasterId()>0)
						{
							if(compareGlobalTime(objSleepMeasurements.getGlobalTime(), objMainSleepMeasurement.getGlobalTime()))
							{

								sleepDataHelper.deleteSleepMeasurementForSync(objSleepMeasurements);
								lSleepMeasurementsforInsert.add(objMainSleepMeasurement);
							}
						}
						else
						{
							lSleepMeasurementsforUpdate.add(objMainSleepMeasurement);
						}
					}
				}
				else
				{
					// Nothing with this source exists yet, so a second duplicate check runs. Its
					// result is dereferenced without a null check, so this helper must never
					// return null.
					objSleepMeasurements = sleepDataHelper.checkDuplicateForInsertWhileSync(objMainSleepMeasurement);

					if(objSleepMeasurements.getSleepMasterId()>0)
					{
						// An existing row without a global time is left untouched, and the
						// incoming record is dropped.
						if(objSleepMeasurements.getGlobalTime()!=null)
						{
							if(compareGlobalTime(objSleepMeasurements.getGlobalTime(), objMainSleepMeasurement.getGlobalTime()))
							{
								sleepDataHelper.deleteSleepMeasurementForSync(objSleepMeasurements);
								lSleepMeasurementsforInsert.add(objMainSleepMeasurement);
							}
						}
					}
					else
					{
						// New records already flagged as deleted on the server are not inserted.
						if(!objMainSleepMeasurement.isIsDeleted())
							lSleepMeasurementsforInsert.add(objMainSleepMeasurement);
					}
				}
			}

			// Inserts are batched after the loop, so the deletes above always run before their
			// replacements are written.
			if(lSleepMeasurementsforInsert.size() > 0)
				sleepDataHelper.insertSleepMeasurementForSync(lSleepMeasurementsforInsert);

			if(lSleepMeasurementsforUpdate.size() > 0)
				sleepDataHelper.updateSleepMeasurementForSync(lSleepMeasurementsforUpdate);

			// Averages and sleep flags are refreshed whenever a sleep master list arrives, even if
			// nothing was inserted or updated.
			sleepDataHelper.reCalculateAverages(Constants.USER_ID);
			Constants.isSleepGraphNeedToUpdate = true;
			Constants.isSleepRecordAddedOrUpdated = true;
			Constants.isSleepLandscapeGraphNeedToUpdate = true;
			Constants.UPDATE_SLEEP_GUAGE = true;
			Constants.isSleepTimelineGraphNeedToUpdate = true;

			overviewDataUpdateEvent.setSleepDataUpdated(true);

			if (!Constants.IS_GUEST) {

				if(objSynchResponse.getSleepMaster() != null) {

					insertSyncHistoryForDownload("SleepMaster", objSynchResponse.getSleepMaster().size());
				}
				if(objSynchResponse.getSleepDetails() != null) {

					insertSyncHistoryForDownload("SleepDetails", objSynchResponse.getSleepDetails().size());
				}
			}
		}
		
		//For MeasurementMedicationRef
		if(objSynchResponse.getMeasurementMedicationRef() != null && objSynchResponse.getMeasurementMedicationRef().size() > 0){
			insertMeasurementMedicationRef(objSynchResponse.getMeasurementMedicationRef());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("MeasurementMedicationRef", objSynchResponse.getMeasurementMedicationRef().size());
			}
		}
		
		//For DeviceClassInfo
		if(objSynchResponse.getDeviceClassInfo() != null && objSynchResponse.getDeviceClassInfo().size() > 0) {
			deviceClassInfoDataHelper.processDeviceClassInfoList(objSynchResponse.getDeviceClassInfo());
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("DeviceClassInfo", objSynchResponse.getDeviceClassInfo().size());
			}
		}
		
		//For ProductOverviewImageList
		if(objSynchResponse.getProductOverviewImageList() != null && objSynchResponse.getProductOverviewImageList().size() > 0 ){
			// Image lists are only counted in sync history. No image rows are stored here.
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverviewImageList", objSynchResponse.getProductOverviewImageList().size());
			}
		}
		
		//For ProductOverviewDetailsImageList
		if(objSynchResponse.getProductOverviewDetailsImageList() != null && objSynchResponse.getProductOverviewDetailsImageList().size() > 0 ){
			if (!Constants.IS_GUEST) {
				insertSyncHistoryForDownload("ProductOverviewDetailsImageList", objSynchResponse.getProductOverviewDetailsImageList().size());
			}
		}
		
		//Insert SyncHistory For Download
		if(objSynchResponse.getObjSyncDownload() != null){
			insertSyncRecordHistory(objSynchResponse.getObjSyncDownload());
		}

		// Device configurations are reloaded from the database after the insert, so the cached
		// static entries reflect the downloaded relationships. An entry is overwritten only when a
		// relationship is found, so stale values survive when none exists.
		if(deviceDataHelper!=null)
		{
			DeviceClientRelationship objDeviceClientRelationshipTemp=null;

			//For SBM 67
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBM67.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBM67DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
			}

			//For BM 75
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,21);
			if(objDeviceClientRelationshipTemp!=null)
			{
				Constants.BM75DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentBm75User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM75DeviceConfiguration.getId());
			}

			//For SBM37
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBM37.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBM37DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
			}

			//For SBC53
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBC53.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBC53DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
			}

			//For BF800
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBF70.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.BF800DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentBF800User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF800DeviceConfiguration.getId());
			}


			//For SBF72
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBF72.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBF72DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBF72User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());
			}

			//For SBF73
			objDeviceClientRelationshipTemp=deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,Enumeration.HealthCoachDeviceId.SBF73.getValue());

			if(objDeviceClientRelationshipTemp!=null)
			{    
				Constants.SBF73DeviceConfiguration = objDeviceClientRelationshipTemp;

				Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
			}
		}

		// Download and upload finish independently. Whichever side sets its flag last is expected
		// to run the final status and notifications, so this block runs only when the upload has
		// already finished.
		downloadComplete = true;

		if(uploadComplete){

			if (!Constants.IS_GUEST) {

				ContentValues values = new ContentValues();

				// Status 5 is recorded when the upload reported success and 4 when it did not.
				// Guest sessions write no sync history at all.
				if(uploadStatus){

					values.put("Status", 5);
				} else {

					values.put("Status", 4);
				}
				updateSyncHistory(values);
			}

			//To update the UI. 
			BleApi.getNotificationInstance().post(overviewDataUpdateEvent);
			
			/**
			 * If "Medication" data has been added or updated on table then reload the medication data table, reload then
			 * show the latest updated medication data in medication data table.
			 */
			if(Constants.isMedicationRecordAddedOrUpdated){
				BleApi.getNotificationInstance().post(new UpdateMedicationDataTableEvent());
				BleApi.getNotificationInstance().post(new UpdateMedicationDataLandscapeTableEvent());
			}
			
			/**
			 * If "Scale" data has been added or updated on table then reload the table, draw "Scale" graph with the latest
			 * updated "Scale" data in "Scale Details" view.
			 */
			if(Constants.isGewichtRecordAddedOrUpdated){

				BleApi.getNotificationInstance().post(new UpdateScaleDataLandscapeTableEvent());
				
				if(Constants.isScaleLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateScaleLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "BloodPressure" data has been added or updated on table then reload the table, draw "BloodPressure" graph with the latest
			 * updated "BloodPressure" data in "BloodPressure Details" view.
			 */
			if(Constants.isBlutDruckRecordAddedOrUpdated){

				BleApi.getNotificationInstance().post(new UpdateBloodPressureDataLandscapeTableEvent());
				
				if(Constants.isBPLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateBloodPressureLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "Glucose" data has been added or updated on table then reload the table, draw "Glucose" graph with the latest
			 * updated "Glucose" data in "Glucose Details" view.
			 */
			if(Constants.isGlucoseRecordAddedOrUpdated){
				

				BleApi.getNotificationInstance().post(new UpdateGlucoseDataLandscapeTableEvent());
				
				if(Constants.isGlucoseLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateGlucoseLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "Activity Sensor" data has been added or updated on table then reload the table, draw "Activity Sensor" graph with the latest
			 * updated "Activity Sensor" data in "Activity Sensor Details" view.
			 */
			if(Constants.isActivityRecordAddedOrUpdated){
				

				BleApi.getNotificationInstance().post(new UpdateActivitySensorDataLandscapeTableEvent());
				
				if(Constants.isActivityLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateActivitySensorLandscapeGraphEvent());
				}
			}
			
			/**
			 * If "Sleep" data has been added or updated on table then reload the table, draw "Sleep" graph with the latest
			 * updated "Sleep" data in "Sleep Details" view.
			 */
			if(Constants.isSleepRecordAddedOrUpdated){
				

				BleApi.getNotificationInstance().post(new UpdateSleepDataLandscapeTableEvent());
				
				if(Constants.isSleepLandscapeGraphNeedToUpdate){
					BleApi.getNotificationInstance().post(new UpdateSleepLandscapeGraphEvent());
				}
			}
		}

		/**
		 * Clears the first-time sync flag once the downloaded records have been processed.
		 */
		if(synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false)){
			
			synchronizationPreferences.edit().putBoolean("IsFirstTimeSyncRequire", false).apply();
		}
	}

}
