/*
 * Provides the screen for adding a manual sleep measurement, or for editing or deleting a stored
 * one. onCreate reads the "isUpdatedRecord" and "id" extras to choose between add mode and edit
 * mode. In edit mode it loads the record and its linked medications into the fields. The time
 * pickers write HH:mm strings into mTotalSleepValue and mAwakeValue, and those strings, not the
 * field text, are what gets converted to minutes and saved. Save runs isValidate and then
 * UserOperationTask, which inserts or updates the row through SleepDataHelper, links medications,
 * raises the shared Constants refresh flags and finishes with a result intent. Delete runs the
 * same task with false, after confirmation in a bottom sheet.
 */
package com.cydezo.deviceClass.sleep;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.controls.On24HourTimeSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.common.adapters.MedicationAddManualDataAdapter;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.extendedControls.SpannableEditTextMedication;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.medication.MedicationInfoList;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the click, date and 24-hour time listener interfaces, so the pickers opened from this
 * screen report their results back through onDateSet, onDateCancel and the two onTimeSet
 * overloads.
 */
public class SleepUpdateData extends BaseActivity implements View.OnClickListener, OnDateSetListener, OnDateCancelListener, On24HourTimeSetListener, OnTimeSetListener {

    private static final String TAG = SleepUpdateData.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(SleepUpdateData.class);
    /**
     * Holds the medications displayed in etMedication. bindMedicationData creates it, and
     * showSelectedMedication clears and refills it each time the selection changes.
     */
    private ArrayList<Medication> arrMedicationList;
    /**
     * This view is shown and hidden together with etMedication, depending on whether any
     * medication is selected.
     */
    private View veCRTargetManageAc;
    Toolbar toolbar;
    Button btnUpdate, btnDelete;
    private EditText etMeasurementDate = null;
    private EditText etTotalSleep = null;
    private EditText etAwake = null;
    private EditText etComment = null;
    private EditText etMedicationName = null;
    private TextView tvMedicationLink = null;
    private SpannableEditTextMedication etMedication;
    private ScrollView scrollView = null;
    /**
     * Chosen once in onCreate from the "isUpdatedRecord" extra. It decides insert versus update,
     * the picker start values, the toolbar title, the delete button and the delete menu item.
     */
    private boolean isUpdateRecord = false;
    /**
     * Id of the record being edited. After an insert, doInBackground overwrites it with the new
     * id, so the result intent carries that id (0 if the insert failed).
     */
    private int sleepMeasurementId = 0;
    private int insertedMeasurementId = 0;
    /**
     * Receives the id returned by insert or update. A value of 0 or less means nothing was saved,
     * and onPostExecute then shows the duplicate-record message instead of finishing.
     */
    private int mInsertUpdateCounter = 0;
    /**
     * Both duration strings use HH:mm form. They are written by getMeasurementDetails and by
     * onTimeSet. An empty string converts to 0 minutes in convertTimeIntoMinutes.
     */
    private String mTotalSleepValue = "";
    private String mAwakeValue = "";
    /**
     * Source string of the loaded record. deleteSleepMeasurement uses it, and
     * updateSleepMeasurement builds the updated source from it.
     */
    private String mMeasurementSource = "";
    private CommonDataHelper commonDataHelper = null;
    private SleepDataHelper sleepDataHelper = null;
    private MedicationDataHelper medicationDataHelper = null;
    private Calendar dateTimeCalendar = null;
    /**
     * Medications currently selected for the record. In edit mode it starts from the stored links,
     * and the picker result replaces it. insertMedicationRef writes one link per element.
     */
    private java.util.ArrayList<Medication> medicationData = null;
    private SHCProgressDialog progressDialog = null;
    /**
     * The record read back after a successful save; onPostExecute returns it in the result intent.
     */
    private SleepMeasurements sleepMeasurement = null;
    private BottomSheetDeleteMeasurement bottomSheetDeleteMeasurement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order matters. initVariables binds the views and helpers that everything after
        // it uses, and bindMedicationData creates arrMedicationList before showSelectedMedication
        // fills it in edit mode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sleepdata);
        initVariables();
        initClick();
        bindMedicationData();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // If the extras are missing, these fall back to false and 0, so the screen opens
                // in add mode.
                isUpdateRecord = bundle.getBoolean("isUpdatedRecord");
                sleepMeasurementId = bundle.getInt("id");
            }
            if (isUpdateRecord) {
                // The stored medication links are loaded before the record fields, so
                // medicationData already holds them if the user opens the picker or saves without
                // changing the selection.
                medicationData = sleepDataHelper.getMedicationName(sleepMeasurementId);
                showSelectedMedication(medicationData);
                getMeasurementDetails();
                btnUpdate.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
                btnDelete.setText(getResources().getString(com.dalnenor.bleapi.R.string.profile_btn_delete));
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                // In add mode the delete button is hidden and the date field defaults to today.
                btnUpdate.setText(getResources().getString(com.dalnenor.bleapi.R.string.lbl_AddManualData));
                btnDelete.setVisibility(View.GONE);
                setDefaultValues();
            }
        }

        // Tapping delete only opens the confirmation sheet. The record is removed only after the
        // sheet's delete click reaches btnSleepDelete.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteData();
                Constants.IS_NEW_TASK = true;
            }
        });
        // The toolbar is built last because its title depends on isUpdateRecord, which is set
        // above.
        displayToolbar();
    }

    /**
     * Replaces the displayed selection with selectedItems and shows the medication views only when
     * the list is non-empty. If selectedItems is null, addAll throws, and the exception is only
     * logged, leaving the list cleared.
     */
    private void showSelectedMedication(ArrayList<Medication> selectedItems) {
        try {

            if (arrMedicationList != null && arrMedicationList.size() > 0) {
                arrMedicationList.clear();
            }

            // Clearing first and then adding all items means a new picker result replaces the old
            // selection instead of appending to it.
            arrMedicationList.addAll(selectedItems);
            etMedication.addTxtValues(arrMedicationList);
            etMedication.format();

            if (arrMedicationList.size() > 0) {
                etMedication.setVisibility(View.VISIBLE);
                veCRTargetManageAc.setVisibility(View.VISIBLE);
            } else {
                etMedication.setVisibility(View.GONE);
                veCRTargetManageAc.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            log.error(TAG + " showSelectedMedication ", e); //$NON-NLS-1$
        }
    }

    /**
     * Sends taps on the date field, both duration fields, the medication link and the save button
     * to onClick.
     */
    private void initClick() {
        try {
            etMeasurementDate.setOnClickListener(this);
            etTotalSleep.setOnClickListener(this);
            etAwake.setOnClickListener(this);
            tvMedicationLink.setOnClickListener(this);
            btnUpdate.setOnClickListener(this);

        } catch (Exception e) {
            log.error(TAG + " initClick ", e); //$NON-NLS-1$
        }
    }

    /**
     * initialize the variables
     */
    private void initVariables() {
        commonDataHelper = new CommonDataHelper(getApplicationContext());
        sleepDataHelper = new SleepDataHelper(getApplicationContext());
        medicationDataHelper = new MedicationDataHelper(getApplicationContext());

        etMeasurementDate = (EditText) findViewById(R.id.etDate);
        etTotalSleep = (EditText) findViewById(R.id.etTotalSleep);
        etAwake = (EditText) findViewById(R.id.etAwake);
        etComment = (EditText) findViewById(R.id.etComment);
        tvMedicationLink = (TextView) findViewById(R.id.tvMedicationLink);
        etMedication = (SpannableEditTextMedication) findViewById(R.id.etMedication);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        veCRTargetManageAc = findViewById(R.id.veCRTargetManageAc);
        // The bottom sheet is created for the SLEEP category. Its delete click starts the delete
        // path through btnSleepDelete.
        bottomSheetDeleteMeasurement = BottomSheetDeleteMeasurement.Companion.getInstance(BottomSheetDeleteMeasurement.DeleteCategory.SLEEP, new BottomSheetDeleteMeasurement.DeleteEventHandler() {
            @Override
            public void onDeleteClick() {
                btnSleepDelete();
            }
        });
    }

    public void bindMedicationData() {
        try {
            // The list is created only when absent, so calling this again keeps the current
            // selection.
            if (arrMedicationList == null) {
                arrMedicationList = new ArrayList<>();
            }
            MedicationAddManualDataAdapter adapter = new MedicationAddManualDataAdapter(arrMedicationList, this);
        } catch (Exception e) {
            log.error(TAG + " bindMedicationData ", e); //$NON-NLS-1$
        }
    }

    private void displayToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarManagement toolbarManagement = new ToolbarManagement(this);
        ToolBarClickCallBack mToolbarCallbacks = new ToolBarClickCallBack() {
            @Override
            public void clickBackButton() {
                onBackPressed();
            }

            @Override
            public void clickInfoButton() {
            }

            @Override
            public void clickSaveButton() {
            }
        };
        // The title reads as edit or as add depending on isUpdateRecord. Only the back callback
        // does anything, and it delegates to onBackPressed.
        toolbarManagement.showToolbar(SleepUpdateData.this, toolbar, true, true, true,
                isUpdateRecord ? getResources().getString(com.dalnenor.bleapi.R.string.addManualData_EditMeasurement) : getResources().getString(com.dalnenor.bleapi.R.string.lbl_AddManualData), false, false,
                mToolbarCallbacks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_data_mode_menu, menu);

        MenuItem itemDelete = menu.findItem(R.id.action_delete_record);
        // The delete action is visible only in edit mode, because add mode has no stored record to
        // delete.
        if (isUpdateRecord) {
            itemDelete.setVisible(true);
        } else {
            itemDelete.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Methods for interface click implementations
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etDate:
                showDatePicker();
                break;

            case R.id.etTotalSleep:
                // In edit mode the overload without a start value is used. In add mode the picker
                // starts at "00:00". In both cases the picked time comes back through onTimeSet
                // with the field.
                if (isUpdateRecord) {
                    set24HourTimeDialog(etTotalSleep, false, false, this);

                } else {
                    set24HourTimeDialog("00:00", etTotalSleep, false, false, this);
                }
                break;

            case R.id.etAwake:
                if (isUpdateRecord) {
                    set24HourTimeDialog(etAwake, false, false, this);

                } else {
                    set24HourTimeDialog("00:00", etAwake, false, false, this);
                }
                break;
            case R.id.tvMedicationLink:
                addMedicationToMeasurement();
                break;
            case R.id.btnUpdate:
                // The true argument selects the save path in doInBackground. Nothing is written
                // when validation fails, because isValidate has already shown its error.
                if (isValidate()) {
                    new UserOperationTask().execute(true);
                    Constants.IS_NEW_TASK = true;
                }
                break;
        }
    }

    /**
     * Method to set pre-defined values
     */
    private void setDefaultValues() {
        // Formats the current time in the display date format used by the date picker and by the
        // parse in insertSleepMeasurement.
        Date currentDate = new Date(System.currentTimeMillis());
        etMeasurementDate.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().format(currentDate));
    }


    /**
     * Fills the form from the stored record. The stored date uses the dash year-month-day format
     * and is reformatted for display. If parsing fails, the raw stored string is shown. Durations
     * are stored as minutes and shown as HH:mm; for example, 455 becomes "07:35".
     */
    private void getMeasurementDetails() {
        try {
            SleepMeasurements sleepMeasurementData = sleepDataHelper.selectSleepMeasurementByMeasurementId(sleepMeasurementId);
            if (sleepMeasurementData != null) {
                String measurementDate = sleepMeasurementData.getDate();
                try {
                    Date dtParse = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(measurementDate);
                    measurementDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().format(dtParse);
                } catch (ParseException e) {
                    log.error(TAG + " --> unable to parse date - ", e);
                }
                mMeasurementSource = sleepMeasurementData.getSource();
                int totalSleep = sleepMeasurementData.getTotalSleep();
                int awake = sleepMeasurementData.getAwake();

                // The duration strings are also copied into the fields read by save, so saving
                // without touching a picker keeps the stored values.
                mTotalSleepValue = convertMinutesIntoTime(totalSleep);
                mAwakeValue = convertMinutesIntoTime(awake);

                etMeasurementDate.setText(measurementDate);
                etTotalSleep.setText(mTotalSleepValue);
                etAwake.setText(mAwakeValue);
                etComment.setText(sleepMeasurementData.getComment());
                disableTextFields(sleepMeasurementData.getDeviceId());
            }
        } catch (Exception e) {
            log.error(TAG + " --> getMeasurementDetails() - ", e);
        }
    }

    /**
     * A record with deviceId above 0 has its sleep and awake fields locked. updateSleepMeasurement
     * keeps the stored durations for such records anyway, so only the date and comment can change.
     */
    private void disableTextFields(int deviceId) {
        if (deviceId > 0) {
            etMeasurementDate.setEnabled(true);
            etTotalSleep.setEnabled(false);
            etAwake.setEnabled(false);
            etComment.setEnabled(true);
        } else {
            etMeasurementDate.setEnabled(true);
            etTotalSleep.setEnabled(true);
            etAwake.setEnabled(true);
            etComment.setEnabled(true);
        }
    }

    private void showDatePicker() {
        try {
            // The "start" tag and the display format are handed to the BaseActivity picker. The
            // chosen date comes back through onDateSet.
            showDatePicker(etMeasurementDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat(), "start");
        } catch (Exception e) {
            log.error(TAG, " showDatePicker() ", e); //$NON-NLS-1$
        }
    }

    /**
     * Builds a new manual record from the form and inserts it. It returns the new id, or 0 if the
     * insert or any earlier step fails on the first call.
     */
    private int insertSleepMeasurement() {
        SleepMeasurements sleepMeasurementData = new SleepMeasurements();
        try {
            String measurementDate = etMeasurementDate.getText().toString();

            // The display date is parsed and its time set to midnight before being formatted into
            // the storage format. This way a date-only entry is stored as the start of that day,
            // and updateSleepMeasurement normalises its dates the same way.
            Date dtParse = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().parse(measurementDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dtParse);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            Date dateTime = calendar.getTime();
            String dateInInsertFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(dateTime);

            // Durations come from the HH:mm strings set by the pickers. For example, "07:35" gives
            // 455 minutes.
            int totalSleepInMinutes = convertTimeIntoMinutes(mTotalSleepValue);
            int awakeInMinutes = convertTimeIntoMinutes(mAwakeValue);
            // Deep sleep is set to the same minutes as total sleep, and light sleep is set to 0
            // below.
            int deepSleepInMinutes = convertTimeIntoMinutes(mTotalSleepValue);
            int goalSleep = sleepDataHelper.getGoalSleep();

            String comment = etComment.getText().toString();

            // createdDate and globalTime are formatted from the same instant, the second with time
            // zone information.
            Date currentDate = new Date();
            final String createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().format(currentDate);
            final String globalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate);

            // Fetch max record number of particular record
            int measurementMaxValue = sleepDataHelper.getSleepMeasurementMaxValue();

            // The source string joins the app type and version, the device id, the fixed "SLM"
            // marker and a record number derived from the current maximum. updateSleepMeasurement
            // later relies on the "SLM" marker.
            String measurementSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SLM" + Utility.getRecordNumber(measurementMaxValue); //$NON-NLS-1$


            sleepMeasurementData.setUserId(Constants.USER_ID);
            sleepMeasurementData.setDate(dateInInsertFormat);
            sleepMeasurementData.setTotalSleep(totalSleepInMinutes);
            sleepMeasurementData.setDeepSleep(deepSleepInMinutes);
            sleepMeasurementData.setLightSleep(0);
            sleepMeasurementData.setAwake(awakeInMinutes);
            sleepMeasurementData.setGoalSleep(goalSleep);
            sleepMeasurementData.setComment(comment);
            sleepMeasurementData.setIncludeInGraph(true);
            sleepMeasurementData.setIsAddedManually(true);
            sleepMeasurementData.setIsUpdatedManually(false);
            // A deviceId of 0 is what updateSleepMeasurement treats as a manual record.
            sleepMeasurementData.setDeviceId(0);
            sleepMeasurementData.setCreatedDate(createdDate);
            sleepMeasurementData.setIsDeleted(false);
            sleepMeasurementData.setGlobalTime(globalTime);
            sleepMeasurementData.setSource(measurementSource);


            insertedMeasurementId = sleepDataHelper.insertSleepMeasurement(sleepMeasurementData);
            // History is recorded only when the helper returned a positive id.
            if (insertedMeasurementId > 0) {
                sleepDataHelper.manageHistory(insertedMeasurementId);
            }
        } catch (Exception e) {
            log.error("SleepUpdateData -- insertSleepMeasurement --> " + e.getMessage()); //$NON-NLS-1$
        }
        return insertedMeasurementId;
    }

    /**
     * Updates the record sleepMeasurementId by reloading the stored row, then merging the form
     * values with the stored values. It returns the helper's result, or 0 if the row is missing or
     * an exception occurs.
     */
    private int updateSleepMeasurement() {
        int updatedMeasurementId = 0;
        try {

            // Reloading supplies the original date, source, revision, goal and device id, none of
            // which the form holds.
            SleepMeasurements sleepMeasurementData = sleepDataHelper.selectSleepMeasurementByMeasurementId(sleepMeasurementId);

            if (sleepMeasurementData != null) {
                String measurementDateStr = sleepMeasurementData.getDate();
                mMeasurementSource = sleepMeasurementData.getSource();
                int revision = sleepMeasurementData.getRevision();
                String measurementDate = etMeasurementDate.getText().toString();
                java.util.Date dtParse = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().parse(measurementDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dtParse);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date myDate = calendar.getTime();
                // The new date is normalised to midnight exactly as on insert, so an unchanged day
                // formats to the same string as the stored date.
                String dateInUpdateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(myDate);

                int totalSleepInMinutes = 0;
                int awakeInMinutes = 0;
                int lightSleepInMinutes = 0;
                int deepSleepInMinutes = 0;

                // Manual records take the picked durations. Device records keep the stored total,
                // deep, light and awake minutes.
                if (sleepMeasurementData.getDeviceId() == 0) // is manual
                {
                    totalSleepInMinutes = convertTimeIntoMinutes(mTotalSleepValue);
                    awakeInMinutes = convertTimeIntoMinutes(mAwakeValue);
                    deepSleepInMinutes = convertTimeIntoMinutes(mTotalSleepValue);
                    lightSleepInMinutes = 0;
                } else {
                    totalSleepInMinutes = sleepMeasurementData.getTotalSleep();
                    deepSleepInMinutes = sleepMeasurementData.getDeepSleep();
                    lightSleepInMinutes = sleepMeasurementData.getLightSleep();
                    awakeInMinutes = sleepMeasurementData.getAwake();
                }

                // The goal stays as stored rather than being refreshed from the current goal.
                int goalSleep = sleepMeasurementData.getGoalSleep();

                String comment = etComment.getText().toString();

                Date currentDate = new Date();
                final String updateDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().format(currentDate);
                final String globalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate);
                // Keeps the stored source from "SLM" to its end and prefixes the current app type
                // and device id. The record-number part therefore survives the update.
                String updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + mMeasurementSource.substring(mMeasurementSource.indexOf("SLM"), mMeasurementSource.length()); //$NON-NLS-1$

                SleepMeasurements sleepMeasurementData1 = new SleepMeasurements();
                sleepMeasurementData1.setDate(dateInUpdateFormat);
                sleepMeasurementData1.setTotalSleep(totalSleepInMinutes);
                sleepMeasurementData1.setDeepSleep(deepSleepInMinutes);
                sleepMeasurementData1.setLightSleep(lightSleepInMinutes);
                sleepMeasurementData1.setAwake(awakeInMinutes);
                sleepMeasurementData1.setGoalSleep(goalSleep);
                sleepMeasurementData1.setComment(comment);
                sleepMeasurementData1.setIncludeInGraph(true);
                sleepMeasurementData1.setIsUpdatedManually(true);
                sleepMeasurementData1.setUpdatedDate(updateDate);
                sleepMeasurementData1.setGlobalTime(globalTime);
                sleepMeasurementData1.setUpdatedSource(updateSource);
                // The stored revision is passed through unchanged; how the helper uses it is left
                // to the helper.
                sleepMeasurementData1.setRevision(revision);
                sleepMeasurementData1.setSleepMasterId(sleepMeasurementId);
                sleepMeasurementData1.setUserId(Constants.USER_ID);
                // The helper is told whether the day moved and by how many days between the stored
                // and new date strings.
                boolean isDateModified = isDateMeasurementModified(measurementDateStr, dateInUpdateFormat);
                int dayDiff = getDaysDifference(measurementDateStr, dateInUpdateFormat);
                updatedMeasurementId = sleepDataHelper.updateSleepMeasurement(sleepMeasurementData1, isDateModified, dayDiff);
                if (updatedMeasurementId > 0) {
                    sleepDataHelper.manageHistory(sleepMeasurementId);
                }
            }
        } catch (Exception e) {
            log.error("SleepUpdateData -- updateSleepMeasurement --> " + e.getMessage()); //$NON-NLS-1$
        }
        return updatedMeasurementId;
    }

    /**
     * Both arguments are storage-format date strings. The day count itself comes from
     * GraphUtilities.getDaysBetweenTwoDates.
     */
    private int getDaysDifference(String fromDate, String toDate) {
        Date fecha_inicial = null;
        Date fecha_final = null;
        try {
            fecha_inicial = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(fromDate);
            fecha_final = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(toDate);
        } catch (Exception e) {
            log.error(TAG + "getDaysDifference." + e);
        }
        return GraphUtilities.getDaysBetweenTwoDates(fecha_inicial, fecha_final);
    }

    /**
     * Compares the two storage-format dates by epoch milliseconds. Because both are normalised to
     * midnight, it returns true only when the calendar day differs.
     */
    private boolean isDateMeasurementModified(String measurementDate, String newDate) {

        Date fecha_inicial = null;
        Date fecha_final = null;
        try {
            fecha_inicial = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(measurementDate);
            fecha_final = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(newDate);

        } catch (Exception e) {
            log.error(TAG + "isDateMeasurementModified." + e);
        }
        if (fecha_inicial.getTime() != fecha_final.getTime()) {
            return true;
        } else {
            return false;
        }
    }

    private void deleteSleepMeasurement() {
        try {
            // Only the source and master id are set on the object passed to the helper for
            // deletion.
            SleepMeasurements sleepMeasurementData = new SleepMeasurements();
            sleepMeasurementData.setSource(mMeasurementSource);
            sleepMeasurementData.setSleepMasterId(sleepMeasurementId);
            sleepDataHelper.deleteSleepMeasurement(sleepMeasurementData);
        } catch (Exception e) {
            log.error("SleepUpdateData -- deleteMeasurement --> " + e.getMessage()); //$NON-NLS-1$
        }
    }

    private void addMedicationToMeasurement() {
        // The picker opens only if at least one medication record exists; otherwise an alert
        // explains that none are available.
        if (medicationDataHelper.countMedicationRecords() > 0) {
            Constants.IS_NEW_TASK = true;
            Intent intent = new Intent(this, MedicationInfoList.class);
            intent.putExtra("isUpdateRecord", isUpdateRecord);
            // The current selection is passed along under the same key that onActivityResult reads
            // back.
            intent.putExtra("MEDICATION_DATA", medicationData);
            // The request code tells onActivityResult whether the selection came from update mode
            // or add mode.
            startActivityForResult(intent, isUpdateRecord ? RequestIdentifier.MEDICATION_REF_UPDATE_RECORD : RequestIdentifier.MEDICATION_REF_ADD_RECORD);

        } else {
            showError(getResources().getString(com.dalnenor.bleapi.R.string.Medicaton_alrt_msg));
        }
    }

    /**
     * Parses an HH:mm string with the TF_HHmm formatter and returns hour × 60 + minute; for
     * example, "01:05" gives 65. A null or empty string returns 0 without parsing.
     */
    private int convertTimeIntoMinutes(String time) {
        int minutes = 0;
        if (time != null && time.length() > 0) {
            Date date = null;
            try {
                date = Constants.getDateStringToDateFormationParse(time, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_HHmm(), false);

            } catch (Exception e) {
                log.error(TAG + " updateSleepMeasurement --> " + e.getMessage()); //$NON-NLS-1$
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            minutes = (hour * 60) + min;
        }
        return minutes;
    }

    /**
     * Inverse of convertTimeIntoMinutes. Integer division splits off the hours, and single-digit
     * parts get a leading zero; for example, 65 gives hour 1 and minute 5, so "01:05".
     */
    private String convertMinutesIntoTime(int minutes) {
        int hour = minutes / 60;
        int min = minutes - (hour * 60);

        String hourValue = "" + hour;
        String minutesValue = "" + min;

        hourValue = hourValue.length() == 2 ? hourValue : "0" + hourValue;
        minutesValue = minutesValue.length() == 2 ? minutesValue : "0" + minutesValue;
        return hourValue + ":" + minutesValue;
    }

    /**
     * This class is used to insert, update or delete data asynchronously
     *
     */
    private class UserOperationTask extends SHCThreading<Boolean, Void, Boolean> {

        /**
         * The dialog is created once and reused. It is shown only when it is neither showing nor
         * already added, so a second task does not attach it twice.
         */
        @Override
        public void onPreExecute() {

            if (progressDialog == null)
                progressDialog = new SHCProgressDialog();
            if (!progressDialog.isShowing() && !progressDialog.isAdded()) {
                progressDialog.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), TAG, true);
            }
        }

        @Override
        public Boolean doInBackground(Boolean... params) {

            // true means save (insert or update, chosen by isUpdateRecord) and false means delete.
            // The flag is returned unchanged and selects the branch in onPostExecute.
            boolean isSaveOperation = params[0];
            if (isSaveOperation) {
                if (!isUpdateRecord) {
                    try {
                        mInsertUpdateCounter = insertSleepMeasurement();
                        // The new id replaces sleepMeasurementId, so the reload below and the
                        // result intent refer to the inserted row.
                        sleepMeasurementId = mInsertUpdateCounter;
                        if (mInsertUpdateCounter > 0) {
                            sleepMeasurement = sleepDataHelper.getSleepMeasurementBySleepMasterId(sleepMeasurementId);
                        }

                        // These shared flags are raised after the save attempt whether or not it
                        // succeeded.
                        Constants.isSleepGraphNeedToUpdate = true;
                        Constants.UPDATE_SLEEP_GUAGE = true;
                        Constants.isSleepRecordAddedOrUpdated = true;
                        Constants.isSleepTimelineGraphNeedToUpdate = true;

                        // In add mode, medication links are written here, and only when the insert
                        // succeeded. The size check is on arrMedicationList, while
                        // insertMedicationRef iterates medicationData; showSelectedMedication
                        // fills the former from the latter.
                        if (mInsertUpdateCounter > 0 && arrMedicationList.size() > 0) {
                            insertMedicationRef();
                        }
                    } catch (Exception e) {
                        log.error("UserOperationTask : Insert Record", e); //$NON-NLS-1$
                    }
                } else {
                    try {
                        // In edit mode the medication links are not touched here. onPostExecute
                        // rewrites them after this step.
                        mInsertUpdateCounter = updateSleepMeasurement();
                        if (mInsertUpdateCounter > 0) {
                            sleepMeasurement = sleepDataHelper.getSleepMeasurementBySleepMasterId(sleepMeasurementId);
                        }
                        Constants.isSleepGraphNeedToUpdate = true;
                        Constants.UPDATE_SLEEP_GUAGE = true;
                        Constants.isSleepRecordAddedOrUpdated = true;
                        Constants.isSleepTimelineGraphNeedToUpdate = true;
                    } catch (Exception e) {
                        log.error("UserOperationTask : Update Record", e); //$NON-NLS-1$
                    }
                }
            } else {
                try {
                    // The record is deleted first, then its medication links by the same id.
                    deleteSleepMeasurement();
                    sleepDataHelper.deleteMedicationRef(sleepMeasurementId);
                } catch (Exception e) {
                    log.error(TAG, "UserOperationTask : Delete Record", e); //$NON-NLS-1$
                }
            }
            return isSaveOperation;
        }

        @Override
        public void onPostExecute(Boolean result) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // After an edit save, the old links are deleted and the current medicationData is
            // written again, so the stored set matches the selection.
            if (isUpdateRecord && result) {
                insertSelectedMedication(isUpdateRecord);
            }
            // A save that produced a positive id returns "Update" with the reloaded record and
            // finishes. Otherwise the screen stays open with the duplicate-record alert.
            if (result) {
                if (mInsertUpdateCounter > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("CurrentMeasurementSleep", sleepMeasurement);
                    returnIntentData("Update", intent);
                } else {
                    showError(getString(com.dalnenor.bleapi.R.string.DuplicateRecord));
                }
            } else {
                // The delete path returns "Delete" without checking the outcome.
                Intent intent = new Intent();
                returnIntentData("Delete", intent);
            }
        }
    }

    /**
     * Pads hour and minute to two digits; for example, 7 and 5 give "07:05". The string is stored
     * into the duration field matching the control's id, and the control's text is set in every
     * case.
     */
    @Override
    public void onTimeSet(int hourResult, int minResult, EditText editControl) {
        String hourValue = String.valueOf(hourResult);
        String minutesValue = String.valueOf(minResult);
        hourValue = hourValue.length() == 2 ? hourValue : "0" + hourValue;
        minutesValue = minutesValue.length() == 2 ? minutesValue : "0" + minutesValue;

        if (editControl.getId() == R.id.etTotalSleep) {
            String totalSleep = hourValue + ":" + minutesValue;
            mTotalSleepValue = totalSleep;
        } else if (editControl.getId() == R.id.etAwake) {
            String awake = hourValue + ":" + minutesValue;
            mAwakeValue = awake;
        }
        editControl.setText(hourValue + ":" + minutesValue);
    }

    /**
     * Packs the operation name, the displayed date and durations, and the record id into the
     * result. It also echoes three position extras from the launching intent (0 when absent), then
     * sets RESULT_OK and finishes.
     */
    public void returnIntentData(final String operation, Intent intent) {
        try {
            intent.putExtra("operation", operation);
            intent.putExtra("date", etMeasurementDate.getText().toString());
            intent.putExtra("sleep", etTotalSleep.getText().toString());
            intent.putExtra("awake", etAwake.getText().toString());
            intent.putExtra("id", sleepMeasurementId);
            intent.putExtra("dataListPositionSleep", getIntent().getIntExtra("dataListPositionSleep", 0));
            intent.putExtra("TimelineTabPosition", getIntent().getIntExtra("TimelineTabPosition", 0));
            intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            log.error(TAG + " returnIntentData ", e); //$NON-NLS-1$
        }
    }

    /**
     * Returns true when sleep plus awake exceed 1440 minutes, one full day. For example, values
     * converting to 1200 and 300 minutes sum to 1500, which fails.
     */
    private boolean checkTotalHour() {
        boolean retValue = false;
        int totalMinValue = 0;
        int sleepMin = Utility.convertTimeIntoMinutes(mTotalSleepValue);
        int awakeMin = Utility.convertTimeIntoMinutes(mAwakeValue);

        totalMinValue = sleepMin + awakeMin;
        if (totalMinValue > 1440) {
            retValue = true;
        }
        return retValue;
    }

    @Override
    protected void showError(String strMsg) {
        // Shows a single-button alert. Both callbacks are empty, so closing it has no further
        // effect.
        new SHCInformationDialog().showInformationSingleButtonDialog(this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), strMsg, false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks() {
            @Override
            public void clickDialogButtonCancel() {

            }

            @Override
            public void clickDialogButtonYes() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way. The code only records which mode launched
        // the picker.
        if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // From API level 33 onward, the typed getSerializable overload is used; older
                // levels use the untyped call.
                if (Build.VERSION.SDK_INT >= 33) {
                    medicationData = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA", ArrayList.class);
                } else {
                    medicationData = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA");
                }
            }
            // A non-empty selection is passed through setMedicationData before display. An empty
            // one is shown directly, which clears the display. If the result bundle is null, the
            // previous medicationData is kept.
            if (medicationData.size() > 0) {
                medicationData = medicationDataHelper.setMedicationData(medicationData);
                showSelectedMedication(medicationData);
            } else {
                showSelectedMedication(medicationData);
            }
        } else if (requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (Build.VERSION.SDK_INT >= 33) {
                    medicationData = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA", ArrayList.class);
                } else {
                    medicationData = (ArrayList<Medication>) bundle.getSerializable("MEDICATION_DATA");
                }
            }
            if (medicationData.size() > 0) {
                medicationData = medicationDataHelper.setMedicationData(medicationData);
                showSelectedMedication(medicationData);
            } else {
                showSelectedMedication(medicationData);
            }
        }
    }

    /**
     * When updating, existing links are deleted first, so the insert replaces them instead of
     * adding duplicates.
     */
    private void insertSelectedMedication(Boolean isUpdateData) {
        try {
            if (isUpdateData) {
                sleepDataHelper.deleteMedicationRef(sleepMeasurementId);
            }
            insertMedicationRef();
        } catch (Exception e) {
            log.error(TAG, " insertSelectedMedication() ", e); //$NON-NLS-1$
        }
    }

    private void insertMedicationRef() {
        Date currentDate = null;
        final String createdDate;
        final String globalTime;

        // Fetch max record number of particular record
        int medicationRefMaxValue = medicationDataHelper.getMedicationRefMaxValue();
        // All links written in one call share the same created and global timestamps.
        currentDate = new java.util.Date();
        createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDash().format(currentDate);
        globalTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmsssDashWithTZ().format(currentDate);
        for (int index = 0; index < medicationData.size(); index++) {
            Medication medicationInfo = medicationData.get(index);
            com.obbetia.connect.healthmanager.core.json.Medication medication = new com.obbetia.connect.healthmanager.core.json.Medication();
            medication.setMedicationId(medicationInfo.getMedicationId());
            // Edit mode links to the existing record id; add mode links to the id just returned by
            // the insert.
            if (isUpdateRecord) {
                medication.setSleepMasterId(sleepMeasurementId);
            } else {
                medication.setSleepMasterId(mInsertUpdateCounter);
            }
            String medicationSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MMR" + Utility.getRecordNumber(medicationRefMaxValue + index); //$NON-NLS-1$

            medication.setUserId(Constants.USER_ID);
            medication.setDose(medicationInfo.getDoseValue());
            medication.setDoseUnit(medicationInfo.getDoseUnit());
            medication.setHowOftenTaken(medicationInfo.getHowOftenTaken());
            medication.setCreatedDate(createdDate);
            medication.setGlobalTime(globalTime);
            medication.setRevision(0);
            medication.setSource(medicationSource);

            int medicationRefId = sleepDataHelper.insertMedicationRefRecord(medication);
            // History is recorded for each inserted link using the id the insert returned.
            sleepDataHelper.manageMedicationRefHistory(medicationRefId);
        }
    }

    private void btnSleepDelete() {
        // false selects the delete branch of doInBackground. The shared refresh flags are raised
        // as the task starts.
        new UserOperationTask().execute(false);
        Constants.isSleepGraphNeedToUpdate = true;
        Constants.UPDATE_SLEEP_GUAGE = true;
        Constants.isSleepRecordAddedOrUpdated = true;
        Constants.isSleepTimelineGraphNeedToUpdate = true;
    }

    private void deleteData() {
        // The isAdded check keeps a second tap from showing the sheet while it is already
        // displayed.
        if (bottomSheetDeleteMeasurement != null && !bottomSheetDeleteMeasurement.isAdded()) {
            bottomSheetDeleteMeasurement.show(getSupportFragmentManager(), bottomSheetDeleteMeasurement.getTag());
        }
    }

    /**
     * Variant of the other onTimeSet keyed by name. "TotalSleep" and "Awake" update both the
     * stored string and the field, and any other name is ignored.
     */
    @Override
    public void onTimeSet(int hourResult, int minResult, String editControl) {
        String hourValue = String.valueOf(hourResult);
        String minutesValue = String.valueOf(minResult);
        hourValue = hourValue.length() == 2 ? hourValue : "0" + hourValue;
        minutesValue = minutesValue.length() == 2 ? minutesValue : "0" + minutesValue;

        if (editControl.equals("TotalSleep")) {
            String totalSleep = hourValue + ":" + minutesValue;
            mTotalSleepValue = totalSleep;
            etTotalSleep.setText(mTotalSleepValue);
        } else if (editControl.equals("Awake")) {
            String awake = hourValue + ":" + minutesValue;
            mAwakeValue = awake;
            etAwake.setText(mAwakeValue);
        }
    }

    /**
     * check field validations before saving the record
     */
    private boolean isValidate() {

        // Missing date and missing sleep are collected into one message under the required-field
        // header, so both are reported together.
        boolean retValue = true;
        String message = "";
        int dateLength = etMeasurementDate.getText().length();
        int totalSleepLength = etTotalSleep.getText().length();

        // This conversion goes through Utility, not the private convertTimeIntoMinutes, and reads
        // the field text instead of mTotalSleepValue.
        int totalSleepMinutes = Utility.convertTimeIntoMinutes(etTotalSleep.getText().toString());

        if (dateLength == 0) {
            message = getString(com.dalnenor.bleapi.R.string.Datalist_lblDate) + "\n";
            retValue = false;
        }
        if (totalSleepLength == 0) {
            message = message + getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep) + "\n";
            retValue = false;
        }
        if (!retValue) {
            message = getString(com.dalnenor.bleapi.R.string.Validations_RequireFieldMessage) + "\n" + message;
            showError(message);
        } else {
            // These checks run only when both fields are filled. A sleep value converting to 0
            // minutes, such as "00:00", is rejected before the 24-hour total is checked. The awake
            // field may stay empty.
            if (totalSleepMinutes == 0) {
                retValue = false;
                message = getString(com.dalnenor.bleapi.R.string.SleepDatalist_validation_Sleep);
                showError(message);
                return retValue;
            }
            if (checkTotalHour()) {
                retValue = false;
                message = getString(com.dalnenor.bleapi.R.string.SleepDatalist_totalHourValidation);
                showError(message);
                return retValue;
            }
        }
        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates any helper that is null, so the later database calls find one.
        if (commonDataHelper == null) {
            commonDataHelper = new CommonDataHelper(getApplicationContext());
        }
        if (sleepDataHelper == null) {
            sleepDataHelper = new SleepDataHelper(getApplicationContext());
        }
        if (medicationDataHelper == null) {
            medicationDataHelper = new MedicationDataHelper(getApplicationContext());
        }
    }

    @Override
    public void onDateSet(int year, int month, int date) {
        try {
            // The calendar is created once and reused. Only year, month and day are replaced, and
            // the month goes straight into Calendar.MONTH, which counts from 0.
            if (dateTimeCalendar == null) {
                dateTimeCalendar = Calendar.getInstance();
            }
            dateTimeCalendar.set(Calendar.YEAR, year);
            dateTimeCalendar.set(Calendar.MONTH, month);
            dateTimeCalendar.set(Calendar.DAY_OF_MONTH, date);
            etMeasurementDate.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat().format(dateTimeCalendar.getTime()));
            // changeLocale(false) is called on both date set and cancel, so it runs whenever the
            // date picker closes.
            commonDataHelper.changeLocale(false);
        } catch (Exception e) {
            log.error(TAG + " onDateSet", e); //$NON-NLS-1$
        }
    }

    @Override
    public void onDateCancel() {
        try {
            commonDataHelper.changeLocale(false);
        } catch (Exception e) {
            log.error(TAG + " onDateCancel", e); //$NON-NLS-1$
        }
    }

    @Override
    public void finish() {
        // Every exit through finish, including returnIntentData, also sets IS_NEW_TASK.
        super.finish();
        Constants.IS_NEW_TASK = true;
    }
}
