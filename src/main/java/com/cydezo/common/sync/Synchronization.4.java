package com.cydezo.common.sync;

import android.content.ContentValues;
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
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceClassInfoDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.google.gson.Gson;
import com.cydezo.authentication.clientManagement.UpdateClientManagementHistory;
import com.cydezo.authentication.loginActivity.UpdateLoginHistory;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.deviceClass.ble.BleApi;

import java.text.ParseException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

	private final Logger log = LoggerFactory.getLogger(Synchronization.class);
	private final String TAG;

	private DeviceDataHelper deviceDataHelper;

	private boolean downloadComplete;

	private boolean uploadComplete;
	private boolean uploadStatus;
	private String sync_DeviceClientRelationship, sync_ObbetiaDevices,
			sync_DeviceClientDetails;
	private GlucoseDataHelper glucoseDataHelper;
	private ActivitySensorDataHelper activitySensorDataHelper;
	private ClientManagementDataHelper clientManagementDataHelper;
	private DeviceClassInfoDataHelper deviceClassInfoDataHelper;
	private SleepDataHelper sleepDataHelper;

	private boolean IsForAppUpgradeTo19;
	private SHCSecurePreferences synchronizationPreferences;

	/**
	 * Parses one download payload and stores each non-empty section of the SynchronizationResponse
	 * locally. It raises refresh flags and records per-section sync history, and finally closes
	 * the sync run if the upload side has already finished. Sections are handled in a fixed order,
	 * so later steps see the rows written by earlier ones.
	 */
	private void insertDownloadedRecords(String downloadData) {

		OverviewDataUpdateEvent updateInfoDataFromSync = new OverviewDataUpdateEvent();

		Gson gson = new Gson();
		// Gson returns null for an empty or null payload. In that case every section is skipped,
		// but the device refresh and completion steps below still run.
		SynchronizationResponse response = gson.fromJson(downloadData,
				SynchronizationResponse.class);

		if (response != null) {
			if (response.getUserDetails() != null) {
				try {
					// Only the first element is stored. The history count still uses the full list
					// size, so a list of 3 users records 3 even though only 1 is written. An empty
					// list throws IndexOutOfBoundsException here, and the ParseException catch
					// does not handle it.
					insertUserDetails((UserDetails) response.getUserDetails().get(0));
					// Download history is written only for a signed-in, non-guest user who is not
					// running the upgrade-to-19 pass. The same condition guards every section
					// below.
					if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
						insertSyncHistoryForDownload("User", response.getUserDetails().size());
					}
				} catch (ParseException pe) {
					Log.e(TAG, "insertDownloadedRecords()", pe);
					log.error("insertDownloadedRecords() - ", pe);
				}
			}

			if (response.getUserProfilePicture() != null) {
				try {
					insertUserProfilePicture(response.getUserProfilePicture());
					if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
						insertSyncHistoryForDownload("UserProfilePicture", response.getUserProfilePicture().size());
					}
				} catch (Exception exception) {
					// Profile picture failures are only logged, so a bad picture never stops the
					// rest of the download.
					log.error(TAG + "getUserProfilePicture() - " + exception.getMessage());
				}
			}

			if (response.getSettings() != null) {

				// Like user details, only the first settings entry is stored. An empty but
				// non-null list throws here, and nothing in this method catches it.
				insertSettings((Settings) response.getSettings().get(0));
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Settings", response.getSettings().size());
				}
				updateInfoDataFromSync.setSettingsUpdated(true);
				// This event goes out immediately, unlike the other screen events. Those are
				// posted only once both download and upload are complete.
				BleApi.getNotificationInstance().post(new UpdateOtherScreenEvent());

			}

			if (response.getDevices() != null && response.getDevices().size() > 0) {
				insertDevices(response.getDevices());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Devices", response.getDevices().size());
				}
			}

			if (response.getObbetiaDevices() != null && response.getObbetiaDevices().size() > 0) {
				insertObbetiaDevices(response.getObbetiaDevices());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					// These three device sections log history under names held in fields instead
					// of fixed strings. They are written before GlucoseSettings and the
					// measurements, which keeps device rows in place before any per-device data
					// arrives.
					insertSyncHistoryForDownload(sync_ObbetiaDevices, response.getObbetiaDevices().size());
				}
			}

			if (response.getDeviceClientRelationship() != null && response.getDeviceClientRelationship().size() > 0) {
				insertDeviceClientRelationship(response.getDeviceClientRelationship());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload(sync_DeviceClientRelationship,
							response.getDeviceClientRelationship().size());
				}
			}

			if (response.getDeviceClientDetails() != null && response.getDeviceClientDetails().size() > 0) {
				insertDeviceClientDetails(response.getDeviceClientDetails());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload(sync_DeviceClientDetails,	response.getDeviceClientDetails().size());
				}
			}

			if (response.getGlucoseSettings() != null
					&& response.getGlucoseSettings().size() > 0) {
				insertGlucoseSetting(response.getGlucoseSettings());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("GlucoseSettings", response.getGlucoseSettings().size());
				}
				updateInfoDataFromSync.setGlucoseSettingsUpdated(true);
			}

			if (response.getAsSettings() != null
					&& response.getAsSettings().size() > 0) {
				// Only the first activity sensor settings entry is parsed and applied.
				updateActivitySensorSettingsFromJSONData(parseActivitySensorSettingsFromJSONData((ActivitySensorSettings) response
								.getAsSettings().get(0)));
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ASSettings", response.getAsSettings().size());
				}
			}

			if (response.getDeviceClassDurationSettings() != null
					&& response.getDeviceClassDurationSettings().size() > 0) {
				insertDeviceClassDuration(response
						.getDeviceClassDurationSettings());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("DeviceClassDurationSettings", response
							.getDeviceClassDurationSettings().size());
				}
			}

			if (response.getScaleMeasurement() != null
					&& response.getScaleMeasurement().size() > 0) {
				insertScaleMeasurement(response.getScaleMeasurement());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ScaleMeasurement", response.getScaleMeasurement().size());
				}
				// These static flags outlive this call. The refresh events at the end are posted
				// based on them, so they stay raised until another part of the app clears them.
				Constants.isGewichtGraphNeedToUpdate = true;
				Constants.isGewichtRecordAddedOrUpdated = true;
				Constants.isScaleLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_GEWICHT_GUAGE = true;
				updateInfoDataFromSync.setScaleDataUpdated(true);
			}

			if (response.getBpMeasurement() != null
					&& response.getBpMeasurement().size() > 0) {
				insertMeasurements(response.getBpMeasurement());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Measurements", response.getBpMeasurement().size());
				}
				Constants.isBlutDruckGraphNeedToUpdate = true;
				Constants.isBlutDruckRecordAddedOrUpdated = true;
				Constants.isBPLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_BLUTDRUCK_GUAGE = true;
				updateInfoDataFromSync.setBloodPressureDataUpdated(true);
			}

			if (response.getGlucoseMeasurement() != null
					&& response.getGlucoseMeasurement().size() > 0) {
				insertGlucoseMeasurement(response.getGlucoseMeasurement());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("GlucoseMeasurement", response.getGlucoseMeasurement().size());
				}
				//after sync, recalculate the averages
				glucoseDataHelper.reCalculateAverages(Constants.USER_ID);
				Constants.isGlucoseGraphNeedToUpdate = true;
				Constants.isGlucoseRecordAddedOrUpdated = true;
				Constants.isGlucoseLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_GLUCOSE_GUAGE = true;
				updateInfoDataFromSync.setGlucoseDataUpdated(true);
			}

			if (response.getMedication() != null && response.getMedication().size() > 0) {
				insertMedications(response.getMedication());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("Medication", response.getMedication().size());
				}
				Constants.isMedicationRecordAddedOrUpdated = true;
			}

			if (response.getMedicationsMaster() != null && response.getMedicationsMaster().size() > 0) {
				// The master medication list and the lookup data below write no sync history
				// entry.
				insertMasterMedication(response.getMedicationsMaster());
			}

			if (response.getWeightSettings() != null && response.getWeightSettings().size() > 0) {
				insertWeightSetting(response.getWeightSettings());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("WeightSettings", response.getWeightSettings().size());
				}
			}

			if (response.getLookUp() != null && response.getLookUp().size() > 0) {
				insertLookUp(response.getLookUp());
			}

			if (response.getProductOverview() != null && response.getProductOverview().size() > 0) {
				insertProductOverview(response.getProductOverview());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverview", response.getProductOverview().size());
				}
			}

			if (response.getProductOverviewDetails() != null && response.getProductOverviewDetails().size() > 0) {
				insertProductOverviewDetails(response.getProductOverviewDetails());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverviewDetails", response.getProductOverviewDetails().size());
				}
			}

			if (response.getBpInfo() != null && response.getBpInfo().size() > 0) {
				insertBPInfo(response.getBpInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("BPInfo", response.getBpInfo().size());
				}
			}

			if (response.getGlucoseInfo() != null && response.getGlucoseInfo().size() > 0) {
				insertGlucoseInfo(response.getGlucoseInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("GlucoseInfo", response.getGlucoseInfo().size());
				}
			}

			if (response.getScaleInfo() != null && response.getScaleInfo().size() > 0) {
				insertScaleInfo(response.getScaleInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ScaleInfo", response.getScaleInfo().size());
				}
			}

			if (response.getLegalInformation() != null && response.getLegalInformation().size() > 0) {
				insertLegalInformationList(response.getLegalInformation());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("LegalInformation", response.getLegalInformation().size());
				}
			}

			if (response.getAppConfig() != null && response.getAppConfig().size() > 0){
				insertAppConfigSettings(response.getAppConfig());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("AppConfig", response.getAppConfig().size());
				}
			}

			// Activity measurements are processed only when both the master list and the detail
			// list are non-empty. Masters sent without details are skipped entirely.
			if (response.getAsMeasurement() != null && response.getAsMeasurement().size() > 0
					&& response.getAsMeasurementDetails() != null && response.getAsMeasurementDetails().size() > 0) {
				try {
					ArrayList<ASMeasurement> asMeasurements = parseASMeasurement(response.getAsMeasurement());
					ArrayList<ASMeasurementDetail> asMeasurementDetails = parseASMeasurementDetails(response.getAsMeasurementDetails());
					for (ASMeasurement asMeasurement : asMeasurements) {
						for (ASMeasurementDetail asMeasurementDetail : asMeasurementDetails) {
							// This is a nested scan, so the cost is masters × details, for example
							// 100 × 2000 = 200000 comparisons. Each detail is attached to every
							// master whose id it matches.
							if (asMeasurementDetail.getASMeasurementID() == asMeasurement.getASMeasurementId()) {
								asMeasurement.getASMeasurementDetails().add(asMeasurementDetail);
							}
						}
					}

					// Any failure from parsing through processing is logged and swallowed. When
					// that happens the refresh flags and history below it are never set.
					activitySensorDataHelper.processASMeasurementsForSync(asMeasurements);
					Constants.isActivityGraphNeedToUpdate = true;
					Constants.isActivityRecordAddedOrUpdated = true;
					Constants.isActivityLandscapeGraphNeedToUpdate = true;
					Constants.UPDATE_ACTIVITY_GUAGE = true;

					updateInfoDataFromSync.setActivityDataUpdated(true);
					if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
						insertSyncHistoryForDownload("ASMeasurements", response.getAsMeasurement().size());
						insertSyncHistoryForDownload("ASMeasurementDetails", response.getAsMeasurementDetails().size());
					}
				}catch (Exception ex){
					log.error(TAG + "Error synchronizing AS measurements" + ex);
				}
			}

			if (response.getSleepMaster() != null && response.getSleepMaster().size() > 0) {
				ArrayList<SleepMeasurements> sleepMaster = parseSleepMeasurementsFromJSONData(response.getSleepMaster());
				ArrayList<SleepDetails> sleepDetails = new ArrayList<>();

				if (response.getSleepDetails() != null && response.getSleepDetails().size() > 0) {
					// The detail JSON goes through the parse helper twice, through two overloads
					// of the same name. The result of the inner call is passed to the outer one.
					sleepDetails = parseSleepDetailMeasurementsFromJSONData(parseSleepDetailMeasurementsFromJSONData(response.getSleepDetails()));
				}

				ArrayList<SleepMeasurements> sleepMeasurementsToBeInsert = new ArrayList<>();
				ArrayList<SleepMeasurements> sleepMeasurementsToBeUpdate = new ArrayList<>();

				for (SleepMeasurements sleepMeasurements : sleepMaster) {
					for (SleepDetails sleepDetail : sleepDetails) {
						if (sleepMeasurements.getSleepMasterId() == sleepDetail.getSleepMasterId()) {
							sleepMeasurements.getSleepDetails().add(sleepDetail);
						}
					}
					// A non-null global time means a row for this source already exists locally.
					// That case takes the update branch, and a null takes the insert branch.
					String globalTime = sleepDataHelper.checkMeasurementAlreadyExists(sleepMeasurements.getSource());

					if (globalTime != null) {//checking for update
						// The incoming record is used only when compareGlobalTime rates it newer
						// than the stored time. Otherwise it is dropped without any change.
						boolean isIncomingDataLatest = compareGlobalTime(globalTime,sleepMeasurements.getGlobalTime());
						if(isIncomingDataLatest) {

							//checks database have the duplicate record
							SleepMeasurements existingSleepMeasurement = sleepDataHelper.checkDuplicateForUpdateWhileSync(sleepMeasurements);
							if (existingSleepMeasurement != null && existingSleepMeasurement.getSleepMasterId() > 0) {
								boolean isDatabaseDataLatest = compareGlobalTime(existingSleepMeasurement.getGlobalTime(), sleepMeasurements.getGlobalTime());
								if (isDatabaseDataLatest) {
									/* replacing using insert and delete*/
									sleepDataHelper.deleteSleepMeasurementForSync(existingSleepMeasurement);
									sleepMeasurementsToBeInsert.add(sleepMeasurements);
								}
							} else { //incoming data and database is not having duplication
								// When no duplicate was found, the record is queued as an update
								// of the existing source row.
								sleepMeasurementsToBeUpdate.add(sleepMeasurements);
							}


						}


					} else{ //checking for insert

						//checks database have the duplicate record
						SleepMeasurements existingSleepMeasurement = sleepDataHelper.checkDuplicateForInsertWhileSync(sleepMeasurements);
						// This dereferences the result without a null check. The code assumes
						// checkDuplicateForInsertWhileSync always returns an object, with an id of
						// 0 or less meaning no duplicate.
						if(existingSleepMeasurement.getSleepMasterId() > 0) {

							//comparing existing database data and incoming data
							if(existingSleepMeasurement.getGlobalTime() != null) {

								boolean isDatabaseDataLatest = compareGlobalTime(existingSleepMeasurement.getGlobalTime(),sleepMeasurements.getGlobalTime());

								if (isDatabaseDataLatest) {
									/* replacing using insert and delete*/
									sleepDataHelper.deleteSleepMeasurementForSync(existingSleepMeasurement);
									sleepMeasurementsToBeInsert.add(sleepMeasurements);
								}

							}

						}else{
							// Records that arrive already marked deleted are never inserted when
							// they are new locally.
							if(!sleepMeasurements.isIsDeleted()) {
								sleepMeasurementsToBeInsert.add(sleepMeasurements);
							}
						}


					}
				}

				// Inserts run before updates. The deletions made in the loop above have already
				// happened at this point.
				if(sleepMeasurementsToBeInsert.size() > 0){
					sleepDataHelper.insertSleepMeasurementForSync(sleepMeasurementsToBeInsert);
				}

				if(sleepMeasurementsToBeUpdate.size() > 0){
					sleepDataHelper.updateSleepMeasurementForSync(sleepMeasurementsToBeUpdate);
				}


				// The sleep flags are raised whenever a sleep master list arrived, even if every
				// record in it was skipped.
				Constants.isSleepGraphNeedToUpdate = true;
				Constants.isSleepRecordAddedOrUpdated = true;
				Constants.isSleepLandscapeGraphNeedToUpdate = true;
				Constants.UPDATE_SLEEP_GUAGE = true;
				Constants.isSleepTimelineGraphNeedToUpdate = true;

				updateInfoDataFromSync.setSleepDataUpdated(true);
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					if (response.getSleepMaster() != null) {
						insertSyncHistoryForDownload("SleepMaster", response.getSleepMaster().size());
					}
					if (response.getSleepDetails() != null) {
						insertSyncHistoryForDownload("SleepDetails", response.getSleepDetails().size());
					}
				}
			}

			if (response.getMeasurementMedicationRef() != null && response.getMeasurementMedicationRef().size() > 0) {
				insertMeasurementMedicationRef(response.getMeasurementMedicationRef());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("MeasurementMedicationRef", response.getMeasurementMedicationRef().size());
				}
			}

			if (response.getDeviceClassInfo() != null && response.getDeviceClassInfo().size() > 0) {
				deviceClassInfoDataHelper.processDeviceClassInfoList(response.getDeviceClassInfo());
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("DeviceClassInfo", response.getDeviceClassInfo().size());
				}
			}

			if (response.getProductOverviewImageList() != null && response.getProductOverviewImageList().size() > 0) {
				// The image lists themselves are not stored here. Only their counts are written to
				// history.
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverviewImageList", response.getProductOverviewImageList().size());
				}
			}

			if (response.getProductOverviewDetailsImageList() != null && response.getProductOverviewDetailsImageList().size() > 0) {
				if (!Constants.IS_GUEST && !IsForAppUpgradeTo19) {
					insertSyncHistoryForDownload("ProductOverviewDetailsImageList", response.getProductOverviewDetailsImageList().size());
				}
			}

			//Client Management
			//To Sync History
			if (response.getUserDeviceLoginHistory() != null && response.getUserDeviceLoginHistory().size() > 0) {
				clientManagementDataHelper.insertUserDeviceLoginHistory(response.getUserDeviceLoginHistory());

				// Update view
				BleApi.getNotificationInstance().post(new UpdateLoginHistory());
			}

			//To Sync Devices
			if (response.getDeviceInfo() != null && response.getDeviceInfo().size() > 0) {
				clientManagementDataHelper.insertSmartPhoneManagement(response.getDeviceInfo());

				// Update view
				BleApi.getNotificationInstance().post(new UpdateClientManagementHistory());
			}

			if (response.getObjSyncDownload() != null) {
				// The server's download record is stored regardless of the guest or upgrade state.
				insertSyncRecordHistory(response.getObjSyncDownload());
			}

		} else {

			log.debug(TAG + " insertDownloadedRecords - downloadData is null");
		}

		if (deviceDataHelper != null) {
			// The current device configuration and user are reloaded from the database for each
			// supported device. When no relationship exists, the earlier static values are left
			// unchanged.
			DeviceClientRelationship sbm67ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBM67.getValue());
			if (sbm67ClientRelationship != null) {
				Constants.SBM67DeviceConfiguration = sbm67ClientRelationship;

				Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
			}

			// This call uses the literal device id 21 where the other calls use the enumeration.
			DeviceClientRelationship bm75ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, 21);
			if (bm75ClientRelationship != null) {
				Constants.BM75DeviceConfiguration = bm75ClientRelationship;

				Constants.currentBm75User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM75DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbm37ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBM37.getValue());
			if (sbm37ClientRelationship != null) {
				Constants.SBM37DeviceConfiguration = sbm37ClientRelationship;

				Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbc53ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBC53.getValue());
			if (sbc53ClientRelationship != null) {
				Constants.SBC53DeviceConfiguration = sbc53ClientRelationship;

				Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbf70ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF70.getValue());
			if (sbf70ClientRelationship != null) {
				// The SBF70 relationship is stored in the BF800 fields.
				Constants.BF800DeviceConfiguration = sbf70ClientRelationship;

				Constants.currentBF800User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF800DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbf72ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());

			if (sbf72ClientRelationship != null) {
				Constants.SBF72DeviceConfiguration = sbf72ClientRelationship;

				Constants.currentSBF72User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());
			}

			DeviceClientRelationship sbf73ClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());

			if (sbf73ClientRelationship != null) {
				Constants.SBF73DeviceConfiguration = sbf73ClientRelationship;

				Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
			}

		}

		// Download and upload each set their own completion flag. Whichever side finishes second
		// runs the completion step, so here it runs only when the upload flag is already set.
		downloadComplete = true;

		if (uploadComplete) {
			ContentValues contentValues;
			if (Constants.IS_GUEST || IsForAppUpgradeTo19) {

			} else {
				contentValues = new ContentValues();
				// The sync history status is 5 after a successful upload and 4 otherwise.
				if (uploadStatus)
					contentValues.put("Status", 5);
				else
					contentValues.put("Status", 4);
				updateSyncHistory(contentValues);
			}

			// The overview event and the landscape and table events are posted only once both
			// halves are done. If upload is still running, none of them is posted by this call.
			BleApi.getNotificationInstance().post(updateInfoDataFromSync);

			if (Constants.isMedicationRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateMedicationDataTableEvent());
				BleApi.getNotificationInstance().post(new UpdateMedicationDataLandscapeTableEvent());
			}
			if (Constants.isGewichtRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateScaleDataLandscapeTableEvent());
				if (Constants.isScaleLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateScaleLandscapeGraphEvent());
				}
			}
			if (Constants.isBlutDruckRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateBloodPressureDataLandscapeTableEvent());
				if (Constants.isBPLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateBloodPressureLandscapeGraphEvent());
				}
			}
			if (Constants.isGlucoseRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateGlucoseDataLandscapeTableEvent());
				if (Constants.isGlucoseLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateGlucoseLandscapeGraphEvent());
				}
			}
			if (Constants.isActivityRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateActivitySensorDataLandscapeTableEvent());
				if (Constants.isActivityLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateActivitySensorLandscapeGraphEvent());
				}
			}
			if (Constants.isSleepRecordAddedOrUpdated) {
				BleApi.getNotificationInstance().post(new UpdateSleepDataLandscapeTableEvent());
				if (Constants.isSleepLandscapeGraphNeedToUpdate) {
					BleApi.getNotificationInstance().post(new UpdateSleepLandscapeGraphEvent());
				}
			}
		}
		// This flag is cleared after every download, whether or not upload has finished and
		// whether or not the response was null.
		boolean isFirstTimeSyncRequire = synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false);
		if (isFirstTimeSyncRequire) {
			boolean firstTimeSync = false;
			synchronizationPreferences.putBoolean("IsFirstTimeSyncRequire", firstTimeSync);
		}
	}
}
