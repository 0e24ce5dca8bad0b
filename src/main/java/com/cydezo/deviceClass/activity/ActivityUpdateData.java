/*
 * Lets the user add a manual activity measurement (date, steps, exercise duration, comment and
 * linked medications), or edit or delete an existing one, with the mode chosen by the launch
 * extras read in onCreate. Views and data helpers are set up in initVariables and wired in
 * initClick. In edit mode getMeasurementDetails fills the form from ActivitySensorDataHelper; in
 * add mode setDefaultData puts in today's date and zero steps. A text watcher on the steps field
 * shows a derived route and calories, and the time and number pickers write the duration back
 * through callbacks into mTotalExerciseTime and the duration field. Saving or deleting runs in
 * UserOperationTask, whose result ends the screen with an operation extra for the caller.
 */
package com.cydezo.deviceClass.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.controls.OnAS80NormalDurationTimePicker;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper;
import com.cydezo.common.adapters.MedicationAddManualDataAdapter;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.common.utility.extendedControls.CommonNumberPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.extendedControls.SpannableEditTextMedication;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.CommonNumberPickerListenerInterface;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.medication.MedicationInfoList;
import com.cydezo.models.CommonNumberPickerModel;
import com.cydezo.models.CommonPickerListenerModel;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the picker and date callbacks itself, so each dialog it opens reports back to this
 * instance.
 */
public class ActivityUpdateData extends BaseActivity implements View.OnClickListener, OnDateSetListener, OnDateCancelListener,
        CommonNumberPickerListenerInterface, OnTimeSetListener, OnAS80NormalDurationTimePicker {

    private static final String TAG = ActivityUpdateData.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(ActivityUpdateData.class);

    private CommonDataHelper commonDataHelper;
    private ActivitySensorDataHelper activitySensorDataHelper;
    /**
     * Created on the first date pick and reused afterwards, so its time of day stays from that
     * moment; only its date part ends up in the field.
     */
    private Calendar dateTimeCalendar;

    private EditText etMeasurementDate, etNormalSteps, etComment, etRoute, etCalories, etNormalDuration;
    private SpannableEditTextMedication etMedication;
    private TextView tvMedicationLink;

    Button btnUpdate, btnDelete;
    private SHCProgressDialog progressDialog;
    private BottomSheetDeleteMeasurement bottomSheetDeleteMeasurement;
    private MedicationDataHelper medicationDataHelper;
    private MedicationAddManualDataAdapter medicationAddManualDataAdapter;
    /**
     * arrMedicationList is the list that backs the adapter and the medication field;
     * medicationData is the latest selection or the stored set, and showSelectedMedication copies
     * it into arrMedicationList.
     */
    private ArrayList<Medication> arrMedicationList, medicationData;

    private String[] meridianFormat = null;
    /**
     * activityMeasurementDetailsId is the detail row from the launch extras; asMeasurementId is
     * filled only by getMeasurementDetails and stays 0 in add mode; insertedMeasurementId holds
     * the id from the last insert and is what insertMedicationRef links to in add mode.
     */
    private int activityMeasurementDetailsId, asMeasurementId, insertedMeasurementId;
    private boolean isUpdateRecord;
    /**
     * mTotalExerciseTime is the HH:MM duration last set by a picker callback, and
     * insertASMeasurement reads it instead of the field text. The two source strings are copied
     * from the loaded record so that a delete can identify it.
     */
    private String mHr = "", mMin = "", mTotalExerciseTime = "", mDetailsSource = "", measurementSource = "";
    /**
     * Id from the measurementId extra, used to reload the parent measurement after an update that
     * keeps the date.
     */
    private int measuremntId = 0;
    /**
     * Return value of the last insert or update; onPostExecute treats zero or less as a duplicate.
     */
    private int mInsertUpdateCounter;
    private ASMeasurement asMeasurement;
    Toolbar toolbar;
    /**
     * Return value of updateASMeasurement, used as the id to reload when the date changed.
     */
    private int newMasterMeasurementId = 0;
    /**
     * Reset at the start of each update and set when the stored date and the new date differ.
     */
    private boolean dateModified = false;

    /**
     * Initial steps text in add mode; isValidate rejects 0, so the user must enter a real count
     * before saving.
     */
    public static final String common_lbl_StepsValue = "0";
    private View veCRTargetManageAc;
    /**
     * isETStepValueChangesDone keeps the steps watcher from recursing without end when it rewrites
     * its own field.
     */
    boolean isAS50Record, isETCaloriesValueChangesDone, isETStepValueChangesDone, isETDistanceValueChangesDone;
    CommonNumberPickerModel commonNumberPickerModel = new CommonNumberPickerModel();
    boolean isCaloriesDistanceChangeBySteps = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_activitydata);

        // Views and helpers must exist before initClick attaches listeners and before edit mode
        // fills the form; bindMedicationData creates the list that showSelectedMedication later
        // fills.
        initVariables();
        initClick();
        bindMedicationData();

        meridianFormat = this.getResources().getStringArray(com.dalnenor.bleapi.R.array.time_ampm);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                // isUpdatedRecord decides between edit mode and add mode for the rest of the
                // screen: button labels, toolbar title, menu, picker choice and which id the
                // medications link to.
                isUpdateRecord = extra.getBoolean("isUpdatedRecord", false);
                activityMeasurementDetailsId = extra.getInt("id");

                isAS50Record = extra.getBoolean("isAS50Record", false);
                measuremntId = extra.getInt("measurementId");
                // 0 forces portrait and 1 forces sensor landscape; a missing extra reads as 0 and
                // so gives portrait, and any other value leaves the orientation alone.
                int orientation = extra.getInt("orientation");
                if (orientation == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            // Also runs when the intent has no extras; isUpdateRecord is then still false, so the
            // add-mode branch runs.
            if (isUpdateRecord) {
                // Must run in edit mode for delete to work, because the ids and sources that
                // deleteASMeasurement sends are only filled in here.
                getMeasurementDetails();
                // The stored medications are kept in medicationData, which is what is passed to
                // the medication list and reinserted on save.
                medicationData = activitySensorDataHelper.getMedicationName(activityMeasurementDetailsId);
                showSelectedMedication(medicationData);
                btnUpdate.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
                btnDelete.setText(getResources().getString(com.dalnenor.bleapi.R.string.profile_btn_delete));
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnUpdate.setText(getResources().getString(com.dalnenor.bleapi.R.string.lbl_AddManualData));
                btnDelete.setVisibility(View.GONE);
                try {
                    // A failure here is only logged, and the screen still opens.
                    setDefaultData();
                } catch (Exception e) {
                    log.error(TAG, " onCreate ", e);
                }
            }
        }

        // Deleting first asks for confirmation in a bottom sheet; the actual delete starts from
        // its callback, btnActivityDelete.
        btnDelete.setOnClickListener(view -> {
            deleteData();
            Constants.IS_NEW_TASK = true;
        });

        // Called last because the title depends on isUpdateRecord, which is only known after the
        // extras are read.
        displayToolbar();
    }

    /**
     * Initialises click events
     */
    public void initClick() {
        // Every listener goes to onClick; etCalories and etRoute are registered but have no case
        // there, so tapping them does nothing.
        try {
            etMeasurementDate.setOnClickListener(this);
            btnUpdate.setOnClickListener(this);
            etNormalDuration.setOnClickListener(this);
            etCalories.setOnClickListener(this);
            etRoute.setOnClickListener(this);
            tvMedicationLink.setOnClickListener(this);
            // Once the watcher is attached, any later write to the steps text, by setDefaultData
            // or by a loaded record, also fires it.
            addTextWatcher();
        } catch (Exception e) {
            log.error(TAG + " initClick ", e);
        }
    }

    /**
     * Initialize the variable
     */
    private void initVariables() {
        try {
            commonDataHelper = new CommonDataHelper(getApplicationContext());
            activitySensorDataHelper = new ActivitySensorDataHelper(getApplicationContext());
            medicationDataHelper = new MedicationDataHelper(getApplicationContext());

            TextView tvDate = findViewById(R.id.tvDate);
            TextView tvNormalSteps = findViewById(R.id.tvNormalSteps);
            TextView tvManualMeasurement = findViewById(R.id.tvManualMeasurement);
            TextView tvStepWalked = findViewById(R.id.tvStepWalked);
            etMeasurementDate = findViewById(R.id.etDate);
            etNormalSteps = findViewById(R.id.etNormalSteps);
            etComment = findViewById(R.id.etComment);

            etCalories = findViewById(R.id.etCalories);
            etRoute = findViewById(R.id.etRoute);
            etNormalDuration = findViewById(R.id.etNormalDuration);

            btnUpdate = findViewById(R.id.btnActivityUpdate);
            btnDelete = findViewById(R.id.btnDelete);
            etMedication = findViewById(R.id.etMedication);
            tvMedicationLink = findViewById(R.id.tvMedicationLink);
            veCRTargetManageAc = findViewById(R.id.veCRTargetManageAc);
            // The bottom sheet is created once and reused; its confirm action runs
            // btnActivityDelete.
            bottomSheetDeleteMeasurement = BottomSheetDeleteMeasurement.Companion.getInstance(BottomSheetDeleteMeasurement.DeleteCategory.ACTIVITY, () -> btnActivityDelete());


        } catch (Exception e) {
            log.error(TAG + " initVariables ", e);
        }
    }

    /**
     * Bind the medication data
     */
    public void bindMedicationData() {
        // Creates the list only when it is absent, so a second call keeps the current selection.
        if (arrMedicationList == null)
            arrMedicationList = new ArrayList<>();
        try {
            medicationAddManualDataAdapter = new MedicationAddManualDataAdapter(arrMedicationList, this);
        } catch (Exception e) {
            log.error(TAG + " bindMedicationData ", e);
        }
    }

    /**
     * Helps to for showing toolbar at activity level
     */
    private void displayToolbar() {
        toolbar = findViewById(R.id.toolbar);
        ToolbarManagement toolbarManagement = new ToolbarManagement(this);
        // Back goes through onBackPressed, so leaving by the toolbar also returns the
        // empty-operation result; the save and info callbacks do nothing here.
        toolbarManagement.showToolbar(this, toolbar, true, true, true, isUpdateRecord ? getResources().getString(com.dalnenor.bleapi.R.string.addManualData_EditMeasurement) : getResources().getString(com.dalnenor.bleapi.R.string.lbl_AddManualData), false, false, new ToolBarClickCallBack() {
            @Override
            public void clickBackButton() {
                onBackPressed();
            }

            @Override
            public void clickSaveButton() {

            }

            @Override
            public void clickInfoButton() {

            }
        });
    }

    /**
     * Click events
     *
     * @param v View Element
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.etDate: {
                showDatePicker();
                break;
            }
            case R.id.btnActivityUpdate: {
                // Both save paths, insert and update, go through UserOperationTask with true;
                // false is used only for delete.
                if (isValidate()) {
                    new UserOperationTask().execute(true);
                    Constants.IS_NEW_TASK = true;
                }
                break;
            }

            case R.id.etNormalDuration: {
                // AS50 records use a single minute picker, answered by setGoalSetting. Other
                // records use a 24-hour time dialog answered by onTimeSet: in edit mode it is
                // handed the field itself, and in add mode it starts from a fixed 00:00.
                if (isAS50Record)
                    showMinutePicker(etNormalDuration);
                else if (isUpdateRecord)
                    set24HourTimeDialog(etNormalDuration, false, false, this);
                else
                    set24HourTimeDialog("00:00", etNormalDuration, false, false, this);
                break;
            }
            case R.id.tvMedicationLink: {
                addMedicationToMeasurement();
            }
        }
    }

    private void showMinutePicker(EditText editText) {
        // The picker model is built by Utilities.initializationPicker from the field and a single
        // label, and the chosen value comes back through setGoalSetting.
        Utilities utilities = new Utilities();
        try {
            String stringArrayGroupManual[] = {getResources().getString(com.dalnenor.bleapi.R.string.TargetSettings_Picker_Hours)};
            CommonNumberPickerModel aS80NormalDuration;
            aS80NormalDuration = utilities.initializationPicker(editText, stringArrayGroupManual, 1, 61, 0, 0, 1, 0, false, false, false,
                    0, 0, 0, 0, 0, 0,
                    1, 0, Constants.NUMBER_PICKER_FOR_MINUTE, false);
            CommonNumberPickerDialog commonNumberPickerDialog = new CommonNumberPickerDialog().getInstance(editText, aS80NormalDuration, this);
            commonNumberPickerDialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception exception) {
            log.error("itemClick activity picker : ", exception);
        }
    }

    /**
     * Create options menu
     *
     * @param menu Menu object
     * @return Boolean value
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.update_data_mode_menu, menu);
        // The delete entry is shown only when editing an existing record.
        menu.findItem(R.id.action_delete_record).setVisible(isUpdateRecord);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Validating all mandatory fields
     */
    private boolean isValidate() {
        // Collects every missing mandatory field into one message before reporting, so the user
        // sees both date and steps at once. When both are present, steps must parse to 1 to 99999
        // in either branch: 0 or 100000 fails, and 5000 passes.
        boolean isValidated = true;
        int stepsLength = 0;
        int dateLength = etMeasurementDate.getText().length();

        String mandatoryFields = "";

        if (dateLength == 0) {
            mandatoryFields += getString(com.dalnenor.bleapi.R.string.Datalist_lblDate) + "\n";
            isValidated = false;
        }

        stepsLength = etNormalSteps.getText().length();
        if (stepsLength == 0) {
            mandatoryFields += getString(com.dalnenor.bleapi.R.string.lbl_Steps) + "\n";
            isValidated = false;
        }

        if (!isValidated) {
            mandatoryFields = getString(com.dalnenor.bleapi.R.string.Validations_RequireFieldMessage) + "\n" + mandatoryFields;
            showError(mandatoryFields);
        } else if (isAS50Record) {
            int AS50Steps = Integer.parseInt(etNormalSteps.getText().toString());
            if (AS50Steps <= 0 || AS50Steps > 99999) {
                showError(getString(com.dalnenor.bleapi.R.string.Activity_Validation_Steps));
                return false;
            }
            return isValidated;
        } else {
            int AS50Steps = Integer.parseInt(etNormalSteps.getText().toString());
            if (AS50Steps <= 0 || AS50Steps > 99999) {
                showError(getString(com.dalnenor.bleapi.R.string.Activity_Validation_Steps));
                return false;
            }
        }

        return isValidated;
    }

    private void addMedicationToMeasurement() {
        // Opens the medication list only when at least one medication exists; the request code
        // tells onActivityResult which mode asked.
        if (medicationDataHelper.countMedicationRecords() > 0) {
            Constants.IS_NEW_TASK = true;
            Intent intent = new Intent(this, MedicationInfoList.class);
            intent.putExtra("isUpdateRecord", isUpdateRecord);
            intent.putExtra("MEDICATION_DATA", medicationData);
            startActivityForResult(intent, isUpdateRecord ? RequestIdentifier.MEDICATION_REF_UPDATE_RECORD : RequestIdentifier.MEDICATION_REF_ADD_RECORD);
        } else {
            showError(getResources().getString(com.dalnenor.bleapi.R.string.Medicaton_alrt_msg));
        }
    }

    @Override
    protected void showError(String message) {
        // Single-button alert whose two callbacks do nothing, so the dialog only informs.
        new SHCInformationDialog().showInformationSingleButtonDialog(ActivityUpdateData.this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header),
                message, false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks() {
                    @Override
                    public void clickDialogButtonYes() {
//do nothing
                    }

                    @Override
                    public void clickDialogButtonCancel() {
//do nothing

                    }
                });
    }

    /**
     * Show calender for selecting date
     */
    private void showDatePicker() {
        try {
            // Shows the picker over the date field in the app's date format; this class implements
            // the date callbacks onDateSet and onDateCancel.
            showDatePicker(etMeasurementDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat(), "start");
        } catch (Exception e) {
            log.error(TAG, " showDatePicker ", e);
        }
    }

    /**
     * Sets the default field data
     */
    private void setDefaultData() {
        // Add mode starts on today's date in the display format with zero steps; writing the steps
        // text fires the watcher, which fills the route and calories for 0 steps.
        Date dateTime = new Date(System.currentTimeMillis());
        etMeasurementDate.setText(Constants.getDateFormatting(dateTime, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false));
        etNormalSteps.setText(common_lbl_StepsValue);
    }

    /***
     * Fetch data from Database and set value on UI
     */
    private void getMeasurementDetails() {

        try {

            // Reads the detail row by the id from the extras; if none is found, the form keeps its
            // empty state.
            ASMeasurementDetail aSMeasurementDetail = activitySensorDataHelper
                    .selectASMeasurementDetailByMeasurementId(activityMeasurementDetailsId);

            if (aSMeasurementDetail != null) {

                String outputDate = aSMeasurementDetail.getMeasurementDate();
                String inputTime = aSMeasurementDetail.getMeasurementTime();

                // Stored dates use the dashed date-time format and are shown again in DATE_FORMAT;
                // if parsing fails, the raw stored string is shown instead.
                try {
                    Date myDate = Constants.getDateStringToDateFormationParse(
                            aSMeasurementDetail.getMeasurementDate(),
                            (com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH()),
                            false);
                    outputDate = Constants.getDateFormatting(myDate, (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT), false);

                } catch (ParseException e) {
                    log.error(TAG + " --> unable to parse date - ", e);
                }

                // These ids and sources are kept for deleteASMeasurement and for the result
                // extras.
                asMeasurementId = aSMeasurementDetail.getASMeasurementId();
                measurementSource = aSMeasurementDetail.getASMeasurementSource();
                mDetailsSource = aSMeasurementDetail.getSource();
                int newoutputValue = aSMeasurementDetail.getNormalDuration();
                int stepWalked = aSMeasurementDetail.getStepWalked();

                etMeasurementDate.setText(outputDate);

                inputTime = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(
                                aSMeasurementDetail.getMeasurementTime(),
                                (com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH()),
                                false),
                        com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.equals("24-hours") ?
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_HHmm() :
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmm_a(),
                        false);

                // Duration is stored in seconds and shown as minutes; for example, 5400 becomes 90
                // minutes before formatting.
                etNormalDuration.setText(Utility.convertMinutesIntoTime(aSMeasurementDetail
                        .getNormalDuration() / 60, true, false));
                // Writing the steps text fires the watcher, so the route and calories are
                // recomputed from the stored steps rather than read from the record.
                etNormalSteps.setText(String.valueOf(stepWalked));
                etComment.setText(aSMeasurementDetail.getComment());
                // Records made by a device lock duration and steps unless they are AS50 records.
                disableTextFields(aSMeasurementDetail.getDeviceId());

            }

        } catch (Exception e) {
            log.error(TAG + " --> getMeasurementDetails() - ", e);
        }
    }

    private void addTextWatcher() {
        etNormalSteps.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
//do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
// do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change marks calories and distance as derived from steps.
                isETDistanceValueChangesDone = true;
                isETCaloriesValueChangesDone = true;
                isCaloriesDistanceChangeBySteps = true;
                // setText below fires this method again at once. The flag makes that nested call
                // take the else branch, which resets the flag and clears route and calories; the
                // outer call then fills them, so each edit ends with the flag false and fresh
                // values. Empty text also lands in the else branch and clears both.
                if (!isETStepValueChangesDone && !String.valueOf(s).equals("") && s.length() > 0) {
                    int stepWalked = Integer.parseInt(s.toString());
                    isETStepValueChangesDone = true;

                    // Rewriting the parsed number normalises the text, so 007 becomes 7, and the
                    // cursor is moved back to the end.
                    etNormalSteps.setText(String.valueOf(stepWalked));
                    etNormalSteps.setSelection(etNormalSteps.length());

                    // Distance comes from the steps and the user's stride length in centimetres.
                    // It is shown in miles for Imperial and in km for Metric; any other setting
                    // leaves the route empty after the nested clear.
                    double distanceKm = com.obbetia.connect.healthmanager.core.util.Utilities
                            .getDistanceBasedOnStepsWalked(stepWalked, Constants.currentUserActivitySensorSettings.getStrideWalkCM());
                    if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        etRoute.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(com.obbetia.connect.healthmanager.core.util.Utilities
                                .convertKmToMiles(distanceKm)));
                    } else if (Constants.METRIC_FORMAT.equals("Metric")) {
                        etRoute.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(distanceKm));
                    }

                    etRoute.setSelection(etRoute.length());

                    // Calories are a step part plus a fixed BMR part, both scaled by one million.
                    ASMeasurement aSMeasurement = new ASMeasurement();
                    aSMeasurement.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
                    aSMeasurement.setTotalSteps(stepWalked);
                    // 144000/18.0 is 8000, and the integer division 1000/8 is 125, so bmr24H is
                    // the BMR times 8000, truncated, then times 125; a BMR of 2 gives 2,000,000.
                    long bmr24H = (long) (aSMeasurement.getBMR() * 144000
                            / 18.0);
                    bmr24H *= 1000/8;
                    double calories = 0;

                    // With 1000 steps at 30 per step and that BMR: (30,000 + 2,000,000) /
                    // 1,000,000 = 2.03. These values are only shown, and neither save path stores
                    // the route or calories.
                    calories = (aSMeasurement.getTotalSteps()
                            * Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep()
                            + bmr24H) / 1000000f;

                    etCalories.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(calories));
                    etCalories.setSelection(etCalories.length());
                } else {
                    isETStepValueChangesDone = false;
                    etRoute.getText().clear();
                    etCalories.getText().clear();
                    if (Constants.METRIC_FORMAT.equals("Metric")) {
                        // The hint shows km for Metric and miles for any other setting.
                        etRoute.setHint(getString(com.dalnenor.bleapi.R.string.lbl_Route_km));
                    } else {
                        etRoute.setHint(getString(com.dalnenor.bleapi.R.string.lbl_Route_mile));
                    }
                }
            }
        });
    }

    private void disableTextFields(int deviceId) {
        // A positive device id marks a record that came from a device. Date and comment stay
        // editable either way, and for AS50 records duration and steps are left as they were.
        if (deviceId > 0) {
            etMeasurementDate.setEnabled(true);
            if (!isAS50Record) {
                etNormalDuration.setEnabled(false);
                etNormalSteps.setEnabled(false);
            }
            etComment.setEnabled(true);
        } else {
            etMeasurementDate.setEnabled(true);
            if (!isAS50Record) {
                etNormalDuration.setEnabled(true);
                etNormalSteps.setEnabled(true);
            }
            etComment.setEnabled(true);
        }
    }

    /**
     * Insert activity data into database
     */
    private int insertASMeasurement() {
        // Builds a new manual detail from the form. Duration comes from mTotalExerciseTime, which
        // only the picker callbacks set, not from the field text; the minutes from
        // Utility.convertTimeIntoMinutes are multiplied by 60, so 45 minutes is stored as 2700.
        ASMeasurementDetail aSMeasurementDetail = new ASMeasurementDetail();

        try {

            Date dateValue = Constants.getDateStringToDateFormationParse(etMeasurementDate
                    .getText().toString(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(dateValue);
            // The time of day is dropped, and the same midnight string is used for both date and
            // time, so manual entries sit at 00:00:00 of the chosen day.
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            String formattedDate = Constants.getDateFormatting(calendar.getTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            int newoutputValue = Utility.convertTimeIntoMinutes(mTotalExerciseTime);
            String comment = etComment.getText().toString();

            aSMeasurementDetail.setUserId(Constants.USER_ID);
            aSMeasurementDetail.setMeasurementDate(formattedDate);
            aSMeasurementDetail.setMeasurementTime(formattedDate);
            aSMeasurementDetail.setNormalDuration(newoutputValue * 60);
            aSMeasurementDetail.setStepWalked(Integer.parseInt(etNormalSteps.getText().toString()));
            aSMeasurementDetail.setComment(comment);
            aSMeasurementDetail.setIncludeInGraph(true);
            aSMeasurementDetail.setIsAddedManually(true);
            aSMeasurementDetail.setIsUpdatedManually(true);
            // Device id 0 marks the entry as manual, so disableTextFields keeps duration and steps
            // editable when it is reopened.
            aSMeasurementDetail.setDeviceId(0);
            aSMeasurementDetail.setIsDeleted(false);

            // The id is kept in the field so insertMedicationRef can link medications; if anything
            // throws, the method returns whatever the field held before, which is 0 on the first
            // run.
            insertedMeasurementId = activitySensorDataHelper.insertASMeasurementDetailManually(aSMeasurementDetail, false);
            if (insertedMeasurementId > 0) {
                Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(etMeasurementDate
                        .getText().toString(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false),
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
            }

        } catch (Exception exception) {
            log.error(TAG + " -- insertASMeasurement --> "
                    + exception.getMessage());
        }
        return insertedMeasurementId;
    }

    /**
     * Update activity data into database
     */
    private int updateASMeasurement() {

        // Reloads the stored record and overwrites date, time, duration, steps and comment,
        // carrying over the revision and parent id. Returns 0 when the record no longer exists.
        int updatecount = 0;
        dateModified = false;

        try {

            ASMeasurementDetail aSMeasurementDetail = activitySensorDataHelper
                    .selectASMeasurementDetailByMeasurementId(activityMeasurementDetailsId);
            if (aSMeasurementDetail == null) {
                return updatecount;
            }

            String measurementDate = aSMeasurementDetail.getMeasurementDate();
            String measurementTime = aSMeasurementDetail.getMeasurementTime();
            int revision = aSMeasurementDetail.getRevision();

            Date dateValue = Constants.getDateStringToDateFormationParse(
                    etMeasurementDate.getText().toString(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(dateValue);
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            String formattedDate = Constants.getDateFormatting(calendar.getTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            int newstepValue = Integer.parseInt(etNormalSteps.getText().toString());
            // Unlike insert, duration is read from the field text, which either the loaded record
            // or a picker may have set.
            int newoutputValue = Utility.convertTimeIntoMinutes(etNormalDuration.getText().toString());
            String comment = etComment.getText().toString();

            aSMeasurementDetail.setUserId(Constants.USER_ID);
            aSMeasurementDetail.setMeasurementDate(formattedDate);
            aSMeasurementDetail.setMeasurementTime(formattedDate);
            aSMeasurementDetail.setNormalDuration(newoutputValue * 60);
            aSMeasurementDetail.setStepWalked(newstepValue);
            aSMeasurementDetail.setComment(comment);
            aSMeasurementDetail.setRevision(revision);
            aSMeasurementDetail.setASMeasurementId(asMeasurementId);

            if (isAS50Record) {
                // The time of day is taken from the stored measurement time of this record.
                Date time = Constants.getDateStringToDateFormationParse(measurementTime,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                Calendar calendarTime = Calendar.getInstance();
                calendarTime.setTime(time);
                // calendar still holds the new date at midnight, and only hour and minute are
                // copied: a stored 14:30 becomes 14:30:00 on the chosen day, while MeasurementDate
                // keeps midnight because it was formatted earlier.
                calendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));

                aSMeasurementDetail.setMeasurementTime(Constants.getDateFormatting(calendar.getTime(),
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
            }
            // Compares the stored date with the new midnight value to the millisecond, so a stored
            // date with a nonzero time counts as modified even on the same day; the helper
            // receives this flag.
            dateModified = isDateMeasurementModified(measurementDate, formattedDate);
            updatecount = activitySensorDataHelper.updateASMeasurementDetailManually(
                    aSMeasurementDetail, dateModified);
            // The return value is also kept as the id to reload when the date moved.
            newMasterMeasurementId = updatecount;

            if (updatecount <= 0) {
                return updatecount;
            }
            Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(etMeasurementDate
                    .getText().toString(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
        } catch (Exception exception) {
            log.error(TAG + " -- updateASMeasurement --> "
                    + exception.getMessage());
        }
        return updatecount;
    }

    /**
     * Delete from database
     */
    private void deleteASMeasurement() {
        // Sends only keys: the detail id, the parent id and both sources, all captured by
        // getMeasurementDetails.
        ASMeasurementDetail aSMeasurementDetail = new ASMeasurementDetail();

        try {

            aSMeasurementDetail.setASMeasurementDetailId(activityMeasurementDetailsId);
            aSMeasurementDetail.setASMeasurementId(asMeasurementId);
            aSMeasurementDetail.setSource(mDetailsSource);
            aSMeasurementDetail.setASMeasurementSource(measurementSource);
            activitySensorDataHelper.deleteASMeasurementDetail(aSMeasurementDetail);

        } catch (Exception exception) {
            log.error(TAG + " -- deleteMeasurement --> "
                    + exception.getMessage());
        }
    }

    /**
     * Activity delete button
     */
    private void btnActivityDelete() {
        // false selects the delete path in UserOperationTask; the three Constants flags are set on
        // the UI thread right after the task is started.
        new UserOperationTask().execute(false);
        Constants.isActivityGraphNeedToUpdate = true;
        Constants.UPDATE_ACTIVITY_GUAGE = true;
        Constants.isActivityRecordAddedOrUpdated = true;
    }


    /**
     * Delete button action
     */
    private void deleteData() {
        // The isAdded check stops the same sheet fragment from being shown twice on repeated taps.
        if (bottomSheetDeleteMeasurement != null && !bottomSheetDeleteMeasurement.isAdded()) {
            bottomSheetDeleteMeasurement.show(getSupportFragmentManager(), bottomSheetDeleteMeasurement.getTag());
        }
    }

    /**
     * Class for insert/update/delete Operation
     */
    private class UserOperationTask
            extends
            SHCThreading<Boolean, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // The progress dialog is created once and reused; the showing and added checks stop a
            // second run from adding it again.
            if (progressDialog == null) {
                progressDialog = new SHCProgressDialog();
            }
            if (!progressDialog.isShowing() && !progressDialog.isAdded()) {
                progressDialog.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), TAG, true);
            }
        }

        @Override
        public Boolean doInBackground(Boolean... params) {
            // true saves, inserting or updating by isUpdateRecord, and false deletes; the flag is
            // returned unchanged so onPostExecute knows which path ran.
            boolean userAction = params[0];
            if (userAction) {
                if (!isUpdateRecord) {
                    try {
                        mInsertUpdateCounter = insertASMeasurement();
                        if (mInsertUpdateCounter > 0) {
                            // A positive insert id also fetches the measurement that is returned
                            // to the caller.
                            asMeasurement = activitySensorDataHelper.getActivityMeasurementByASMeasurementID(mInsertUpdateCounter);
                        }
                        Constants.isActivityGraphNeedToUpdate = true;
                        Constants.UPDATE_ACTIVITY_GUAGE = true;
                        Constants.isActivityRecordAddedOrUpdated = true;

                        // arrMedicationList mirrors medicationData through showSelectedMedication,
                        // so this size check guards the loop over medicationData in
                        // insertMedicationRef. For inserts, medications are written here in the
                        // background, unlike updates.
                        if (mInsertUpdateCounter > 0 && arrMedicationList.size() > 0)
                            insertMedicationRef();
                    } catch (Exception exception) {
                        log.error("UserOperationTask : Insert Record", exception);
                    }
                } else if (isUpdateRecord) {
                    mInsertUpdateCounter = updateASMeasurement();
                    // After a date change the parent is reloaded by the id that the update
                    // returned, otherwise by the measurementId extra; when the update fails,
                    // asMeasurement is left as it was.
                    if (mInsertUpdateCounter > 0 && dateModified)
                        asMeasurement = activitySensorDataHelper.getActivityMeasurementByASMeasurementID(newMasterMeasurementId);
                    else if (mInsertUpdateCounter > 0)
                        asMeasurement = activitySensorDataHelper.getActivityMeasurementByASMeasurementID(measuremntId);
                    Constants.isActivityGraphNeedToUpdate = true;
                    Constants.UPDATE_ACTIVITY_GUAGE = true;
                    Constants.isActivityRecordAddedOrUpdated = true;
                }
            } else {
                try {
                    // Removes the measurement and then its medication references; a failure is
                    // only logged, and the screen still closes as Delete.
                    deleteASMeasurement();
                    activitySensorDataHelper.deleteMedicationRef(activityMeasurementDetailsId);

                    Constants.getDateFormatting(
                            Constants.getDateStringToDateFormationParse(
                                    etMeasurementDate.getText().toString(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false),
                            (com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH()), false);
                } catch (Exception exception) {
                    log.error(TAG, "UserOperationTask : Delete Record", exception);
                }
            }
            return userAction;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // For updates, old medication references are deleted and the current list is
            // reinserted. This runs whether the save succeeded or not, but not after a delete.
            if (isUpdateRecord && result)
                insertSelectedMedication(isUpdateRecord);

            if (result) {
                // Zero or less means the insert or update stored nothing, which is reported as a
                // duplicate, and the screen stays open for correction.
                if (mInsertUpdateCounter > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("CurrentASMeasurement", asMeasurement);
                    getUpdatedData("Update", intent);
                } else {
                    showError(getString(com.dalnenor.bleapi.R.string.DuplicateRecord));
                }
            } else {
                // Delete always closes with the operation Delete, whether or not removal
                // succeeded.
                Intent intent = new Intent();
                getUpdatedData("Delete", intent);
            }
        }
    }

    /**
     * Parses both strings in the dashed date-time format and compares their millisecond values.
     */
    private boolean isDateMeasurementModified(String dateBefore, String dateAfter) {
        boolean isChanged = false;
        Date oldDate = null, newDate = null;
        try {
            oldDate = Constants.getDateStringToDateFormationParse(dateBefore, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            newDate = Constants.getDateStringToDateFormationParse(dateAfter, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (Exception exception) {
            log.error(TAG + " isDateMeasurementModified " + exception.getMessage());
        }

        if (oldDate.getTime() != newDate.getTime()) {
            isChanged = true;
        }
        return isChanged;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for a new record and for an existing one are handled the same way: replace the
        // list, enrich it if it is non-empty, and redisplay it.
        if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // API 33 and later use the typed getSerializable, and older versions cast the
                // untyped result; if the result has no extras, the previous selection is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    medicationData = bundle.getSerializable("MEDICATION_DATA", java.util.ArrayList.class);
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
        } else if (requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    medicationData = extra.getSerializable("MEDICATION_DATA", java.util.ArrayList.class);
                } else {
                    medicationData = (ArrayList<Medication>) extra.getSerializable("MEDICATION_DATA");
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
     * Insert the selected medications
     */
    private void insertSelectedMedication(Boolean isUpdateRecord) {

        // For updates the old references are removed first, so reinserting the full list does not
        // duplicate them; exceptions are only logged.
        try {
            if (isUpdateRecord) {
                activitySensorDataHelper.deleteMedicationRef(activityMeasurementDetailsId);
                insertMedicationRef();
            } else {
                insertMedicationRef();
            }
        } catch (Exception exception) {
            log.error(TAG);
        }
    }

    private void insertMedicationRef() {
        // Source ids are numbered from the current maximum reference number plus the item index: a
        // maximum of 12 with three medications passes 12, 13 and 14 to getRecordNumber.
        int maxMedicationRef = medicationDataHelper.getMedicationRefMaxValue();
        Date createdDate = new Date();
        // Both timestamps come from the same moment and differ only by the last flag passed to
        // getDateFormatting.
        String currentDeviceFormat = Constants.getDateFormatting(createdDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
        String stringFormatGlobalTime = Constants.getDateFormatting(createdDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);

        for (int i = 0; i < medicationData.size(); i++) {
            Medication medication = medicationData.get(i);
            com.obbetia.connect.healthmanager.core.json.Medication medications = new com.obbetia.connect.healthmanager.core.json.Medication();
            medications.setMedicationId(medication.getMedicationId());
            // Links to the loaded detail when editing, or to the row just inserted when adding.
            if (isUpdateRecord) {
                medications.setASMeasurementDetailID(activityMeasurementDetailsId);
            } else {
                medications.setASMeasurementDetailID(insertedMeasurementId);
            }
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MMR" + Utility.getRecordNumber(maxMedicationRef + i);

            medications.setUserId(Constants.USER_ID);
            medications.setDose(medication.getDoseValue());
            medications.setDoseUnit(medication.getDoseUnit());
            medications.setHowOftenTaken(medication.getHowOftenTaken());
            medications.setCreatedDate(currentDeviceFormat);
            medications.setGlobalTime(stringFormatGlobalTime);
            medications.setRevision(0);
            medications.setSource(source);

            // Each reference is written and its history handled before the next medication, one
            // pair of calls per item.
            int howOftenTaken = activitySensorDataHelper.insertMedicationRefRecord(medications);
            activitySensorDataHelper.manageMedicationRefHistory(howOftenTaken);
        }
    }

    @Override
    public void setGoalSetting(CommonPickerListenerModel commonPickerListenerModel) {
        // Turns the minute picker value into HH:MM. A single digit is padded, so 5 gives 00:05; 45
        // gives 00:45; 60 is written as 01:00. In every branch mTotalExerciseTime ends up as the
        // field text.
        String manaualstepvalue = String.valueOf(commonPickerListenerModel.getPickerValue());
        mTotalExerciseTime = manaualstepvalue.split("\\ ")[0];
        if (Integer.parseInt(manaualstepvalue) != 60) {
            if (String.valueOf(commonPickerListenerModel.getPickerValue()).length() == 1) {
                manaualstepvalue = "00:0" + commonPickerListenerModel.getPickerValue();
                etNormalDuration.setText(manaualstepvalue);
            } else {
                manaualstepvalue = "00:" + commonPickerListenerModel.getPickerValue();
                etNormalDuration.setText(manaualstepvalue);
            }
            mTotalExerciseTime = etNormalDuration.getText().toString();
        } else {
            etNormalDuration.setText("01:00");
            mTotalExerciseTime = etNormalDuration.getText().toString();
        }
    }

    /**
     * Set updated data
     *
     * @param operation specified operation performed
     * @param intent    Data would set on intent
     */
    public void getUpdatedData(String operation, Intent intent) {
        // The caller receives the operation, the parent id (0 in add mode, since only
        // getMeasurementDetails sets it), its own list positions echoed back (0 if absent) and the
        // date text shown on screen.
        try {
            intent.putExtra("operation", operation);
            intent.putExtra("id", asMeasurementId);
            intent.putExtra("dataListPositionActivity", getIntent().getIntExtra("dataListPositionActivity", 0));
            intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
            intent.putExtra("date", etMeasurementDate.getText().toString());
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception exp) {
            log.error(TAG + " getUpdatedData", exp);
        }
    }

    /**
     * Checking value is null at resume method
     */
    @Override
    protected void onResume() {
        // Recreates any helper that is null, so code run after a resume can rely on all three.
        super.onResume();
        if (commonDataHelper == null) {
            commonDataHelper = new CommonDataHelper(getApplicationContext());
        }
        if (activitySensorDataHelper == null) {
            activitySensorDataHelper = new ActivitySensorDataHelper(getApplicationContext());
        }
        if (medicationDataHelper == null)
            medicationDataHelper = new MedicationDataHelper(getApplicationContext());
    }

    @Override
    public void onDateCancel() {
        try {
            // Both date callbacks call changeLocale(false) once picking ends, whether a date was
            // chosen or not.
            commonDataHelper.changeLocale(false);
        } catch (Exception e) {
            log.error(TAG, " onDateCancel ", e);
        }
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        try {
            // Created on first use; later picks change only year, month and day, and both save
            // paths drop the time part anyway.
            if (dateTimeCalendar == null) {
                dateTimeCalendar = Calendar.getInstance();
            }
            dateTimeCalendar.set(Calendar.YEAR, year);
            dateTimeCalendar.set(Calendar.MONTH, month);
            dateTimeCalendar.set(Calendar.DAY_OF_MONTH, day);
            etMeasurementDate.setText(Constants.getDateFormatting(dateTimeCalendar.getTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false));
            commonDataHelper.changeLocale(false);
        } catch (Exception e) {
            log.error(TAG, " onDateSet ", e);
        }
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, EditText editText) {
        // Pads each part to two digits, so 1 hour 5 minutes gives 01:05; the text goes to the
        // given field and to mTotalExerciseTime, which insert reads.
        String hr = String.valueOf(hourOfDay);
        String min = String.valueOf(minute);

        if (hr.length() != 2) {
            hr = "0" + hr;
        }
        if (min.length() != 2) {
            min = "0" + min;
        }

        mTotalExerciseTime = hr + ":" + min;
        editText.setText(mTotalExerciseTime);

    }

    @Override
    public void finish() {
        // getUpdatedData also finishes through here, so IS_NEW_TASK is set on that path too.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

    /**
     * Assign the medications values
     */
    private void showSelectedMedication(ArrayList<Medication> arrMedications) {

        try {
            // Clears and refills the same list object, so the adapter built in bindMedicationData
            // keeps pointing at it; the field and its divider are hidden when the list ends up
            // empty.
            if (arrMedicationList != null && arrMedicationList.size() > 0) {
                arrMedicationList.clear();
            }

            arrMedicationList.addAll(arrMedications);
            etMedication.addTxtValues(arrMedicationList);
            etMedication.format();

            if (arrMedicationList.size() > 0) {
                etMedication.setVisibility(View.VISIBLE);
                veCRTargetManageAc.setVisibility(View.VISIBLE);
            } else {
                etMedication.setVisibility(View.GONE);
                veCRTargetManageAc.setVisibility(View.GONE);
            }

        } catch (Exception exception) {
            log.error(TAG + " showSelectedMedication ", exception);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with an empty operation, which is distinct from Update and Delete.
        Intent intent = new Intent();
        intent.putExtra("operation", "");
        this.setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onTimeSet(int hrs, int min, boolean isAM) {
        // Pads the same way as the other onTimeSet, but always writes the duration field.
        String hr = String.valueOf(hrs);
        String mi = String.valueOf(min);

        if (hr.length() != 2) {
            hr = "0" + hr;
        }
        if (mi.length() != 2) {
            mi = "0" + mi;
        }

        mTotalExerciseTime = hr + ":" + mi;
        etNormalDuration.setText(mTotalExerciseTime);
    }
}
