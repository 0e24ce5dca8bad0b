/*
 * Lets the user enter a scale measurement by hand, or edit or delete a stored one, and hands the
 * outcome back to the launching screen as an activity result. onCreate reads the "isUpdatedRecord"
 * and "id" extras to pick the mode. It then either loads the stored record into the fields through
 * getData or fills defaults through setDefaultData. Values are picked through number pickers and
 * date and time dialogs and kept as display text with a unit label, which removeUnitValue strips
 * again before anything is parsed. Text watchers recompute BMR and AMR from the weight, the
 * activity grade and the profile values held in Constants. Saving or deleting runs in
 * UserOperationTask, which writes through GewichtDataHelper, stores medication links and ends in
 * getUpdatedData, which sets the result and finishes.
 */
package com.cydezo.deviceClass.scale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.Medication;
import com.cydezo.common.adapters.MedicationAddManualDataAdapter;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement;
import com.cydezo.common.utility.extendedControls.CommonNumberPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCEditText;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.extendedControls.SpannableEditTextMedication;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.CommonNumberPickerListenerInterface;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.medication.MedicationInfoList;
import com.cydezo.models.CommonPickerListenerModel;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID;
import static com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION;
import static com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT_24_HOURS_VALUE;

public class WeightUpdateData extends BaseActivity implements View.OnClickListener,
        NumberPicker.OnValueChangeListener, OnTimeSetListener,
        OnDateSetListener, OnDateCancelListener {
    /**
     * Prefixes log messages and also serves as the fragment tag of the progress dialog.
     */
    private static final String TAG = "WeightUpdateData";
    // names the input whose error is logged
    private final String from = "WeightUpdateData input";
    Toolbar toolbar;
    Utilities utilities;
    SHCTextView tvManualMeasurement;
    ImageView ivInfo;
    private final Logger log = LoggerFactory
            .getLogger(WeightUpdateData.class);
    private Button btnUpdate = null;
    Button btnDelete;
    /**
     * True when the screen edits a stored record, as set from the "isUpdatedRecord" extra, and
     * false when it adds one. It selects the button texts, the toolbar title, the delete menu
     * item, and whether the task inserts or updates.
     */
    private boolean isUpdateRecord = false;
    /**
     * separator is the localized decimal separator resource; getData compares it with "," to
     * rewrite loaded numbers. The m-prefixed strings hold the hour, minute and meridian parts last
     * split by checkCurrentDate or built by setCurrentTime.
     */
    private String separator = null, mHr, mMin, mMeridian;
    private SHCEditText etWeight, etBodyfat, etBonemass, etMuscle, etWater,
            etActivityLevel, etAMR, etBMR, etMeasurementDate,
            etMeasurementTime, etComment;
    /**
     * medicationData is the current selection, loaded for the record or returned by the medication
     * screen, and is the list insertMedicationRef writes. arrMedicationList is the list shown in
     * etMedication, which showSelectedMedication refills from that selection.
     */
    private ArrayList<Medication> medicationData = null,
            arrMedicationList;
    private GewichtDataHelper gewichtDataHelper = null;
    private CommonDataHelper commonDataHelper = null;
    /**
     * BMI computed by getBMI during the last insert or update and sent back in the result intent
     * under "bmi".
     */
    private double scaleBMI;
    /**
     * Stored weight and bone mass of the edited record in both units, as text with '.' replaced by
     * the locale separator. updateRecord compares the unit-stripped field text with these to tell
     * whether the user changed a value.
     */
    private String strWeightKG, strBonemassKG, strWeightLB, strBonemassLB;
    private SHCProgressDialog progressDialog;
    /* Medication Related Control */
    private SpannableEditTextMedication etMedication;
    private TextView tvMedicationLink;
    private View veCRTargetManageAc;
    private MedicationAddManualDataAdapter medicationAddManualDataAdapter;
    private ImageView ivActivitylevelInfoIcon;
    /* Medication Related Control */
    private ScaleMeasurement scaleMeasurement = null;
    /**
     * Id of the edited record, taken from the "id" extra; it is 0 when adding, because the extra
     * is absent. Update, delete and the medication links use it, and it is returned as "id".
     */
    private int scaleMeasurementId;
    /**
     * Result of the last save: the new row id after insertRecord, or the return value of
     * updateRecord. onPostExecute only sends data back when it is above 0, and insertMedicationRef
     * uses it as the id of a newly added record.
     */
    private int mInsertUpdateCounter;
    /**
     * Row id from the last insert, returned as "insertId"; it stays 0 in edit mode.
     */
    private int insertedId;
    private ScrollView scrollView;
    private BottomSheetDeleteMeasurement bottomSheetDeleteMeasurement;
    /**
     * Localized meridian labels. setCurrentTime uses index 0 for hours 0–11 and index 1 for hours
     * 12–23. insertRecord and updateRecord install them as the AM/PM strings of the shared time
     * formatter before parsing.
     */
    private String[] meridianFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_weightdata);
        // The order matters. initVariables finds the views and creates the helpers.
        // bindMedicationData creates arrMedicationList, which showSelectedMedication fills in edit
        // mode. calculateBmrAmrData registers the watchers before getData or setDefaultData writes
        // the weight, so loading a weight already recomputes BMR.
        initVariables();
        initClick();
        bindMedicationData();
        calculateBmrAmrData();
        etMeasurementDate.requestFocus();
        Intent intentData = getIntent();
        if (intentData != null) {
            Bundle b = intentData.getExtras();
            if (b != null) {
                // A missing extra reads as false and 0, so an intent without these extras opens in
                // add mode.
                isUpdateRecord = b.getBoolean("isUpdatedRecord");
                scaleMeasurementId = b.getInt("id");
            }

            if (isUpdateRecord) {
                // Get Medication Data
                medicationData = gewichtDataHelper
                        .getMedicationName(scaleMeasurementId);
                // Medication links are loaded before the record fields; showSelectedMedication
                // also decides whether the medication row is visible at all.
                showSelectedMedication(medicationData);
                btnUpdate.setText(getResources().getString(com.dalnenor.bleapi.R.string.btn_Update));
                btnDelete.setText(getResources().getString(
                        com.dalnenor.bleapi.R.string.profile_btn_delete));
                btnDelete.setVisibility(View.VISIBLE);
                // getData reads the extras again and finally writes the stored BMR and AMR over
                // the values the watchers just computed.
                getData();
            } else {
                btnUpdate.setText(getResources().getString(
                        com.dalnenor.bleapi.R.string.lbl_AddManualData));
                btnDelete.setVisibility(View.GONE);
                try {
                    // Add mode starts from the current date and time and a default or last known
                    // weight. A ParseException only logs and leaves the fields partly filled.
                    setDefaultData();
                } catch (ParseException e) {
                    log.error("onCreate() - ", e);
                }
            }
        }
        // The button only opens the confirmation sheet; the delete itself runs from the sheet's
        // onDeleteClick callback through btnWeightDelete. The two static flags are set when the
        // sheet opens, before any confirmation.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteData();
                Constants.UPDATE_GEWICHT_GUAGE = true;
                Constants.IS_NEW_TASK = true;
            }
        });
        // The toolbar is set up last because its title depends on isUpdateRecord, which is only
        // known once the extras are read.
        displayToolbar();
    }

    /**
     * Looks up the views, loads the meridian labels and the separator for the current locale, and
     * creates both data helpers. It also builds the delete sheet, whose callback is the only
     * caller of btnWeightDelete in this class.
     */
    private void initVariables() {
        utilities = new Utilities();
        etMeasurementDate = findViewById(R.id.edupdate_gewicht_date);
        etMeasurementTime = findViewById(R.id.edupdate_gewicht_time);
        etWeight = findViewById(R.id.edupdate_gewicht_weight);
        etBodyfat = findViewById(R.id.edupdate_gewicht_bodyfat);
        etWater = findViewById(R.id.edupdate_gewicht_water);
        etMuscle = findViewById(R.id.edupdate_gewicht_muscler);
        etComment = findViewById(R.id.edupdate_gewicht_comment);
        etBonemass = findViewById(R.id.edupdate_gewicht_bonemass);
        etActivityLevel = findViewById(R.id.edupdate_gewicht_Activitylevel);
        ivActivitylevelInfoIcon = findViewById(R.id.iv_ActivitylevelInfoIcon);
        etAMR = findViewById(R.id.edupdate_gewicht_amr);
        etBMR = findViewById(R.id.edupdate_gewicht_bmr);
        SHCTextView txtNewsLetters = findViewById(R.id.txtNewsLetters);
        SHCTextView txtTermsandCondition = findViewById(R.id.textView3);

        /* Medication Related Control */
        tvMedicationLink = findViewById(R.id.tvMedicationLink);
        /* Medication Related Control */
        tvManualMeasurement = findViewById(R.id.tv_manual_measurement);

        btnUpdate = findViewById(R.id.gewicht_update);
        btnDelete = findViewById(R.id.btnDelete);

        meridianFormat = getResources().getStringArray(com.dalnenor.bleapi.R.array.time_ampm);
        separator = getResources().getString(com.dalnenor.bleapi.R.string.separator);

        gewichtDataHelper = new GewichtDataHelper(getApplicationContext());
        commonDataHelper = new CommonDataHelper(getApplicationContext());
        etMedication = findViewById(R.id.etMedication);
        veCRTargetManageAc = findViewById(R.id.veCRTargetManageAc);
        bottomSheetDeleteMeasurement = BottomSheetDeleteMeasurement.Companion.getInstance(BottomSheetDeleteMeasurement.DeleteCategory.SCALE, new BottomSheetDeleteMeasurement.DeleteEventHandler() {
            @Override
            public void onDeleteClick() {
                btnWeightDelete();
            }
        });

    }

    /**
     * Every listener set here is this activity, and onClick tells the sources apart by comparing
     * view ids.
     */
    private void initClick() {
        etMeasurementDate.setOnClickListener(this);
        etMeasurementTime.setOnClickListener(this);
        etWeight.setOnClickListener(this);
        etBodyfat.setOnClickListener(this);
        etWater.setOnClickListener(this);
        etMuscle.setOnClickListener(this);
        etBonemass.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        tvMedicationLink.setOnClickListener(this);
        ivActivitylevelInfoIcon.setOnClickListener(this);
    }

    /**
     * The back arrow goes through onBackPressed so that the shared flag is set; the save and info
     * callbacks do nothing. The title shows the edit label while editing and the add label
     * otherwise.
     */
    private void displayToolbar() {
        toolbar = findViewById(R.id.toolbar_data_update_record);
        ToolbarManagement toolbarManagement = new ToolbarManagement(this);
        ToolBarClickCallBack toolBarClickCallBack = new ToolBarClickCallBack() {
            @Override
            public void clickSaveButton() {

            }

            @Override
            public void clickBackButton() {
                onBackPressed();
            }

            @Override
            public void clickInfoButton() {

            }
        };
        toolbarManagement.showToolbar(this, toolbar, true, true, true,
                isUpdateRecord ? getResources().getString(
                        com.dalnenor.bleapi.R.string.addManualData_EditMeasurement) : getResources()
                        .getString(com.dalnenor.bleapi.R.string.lbl_AddManualData)
                , false, false, toolBarClickCallBack);

    }


    /* Medication Related Control */
    /* Method used for binding Medication data */
    public void bindMedicationData() {

        // The list is created once and the same object is handed to the adapter.
        // showSelectedMedication later clears and refills this object rather than replacing it, so
        // it must exist before any medication is shown.
        if (arrMedicationList == null)
            arrMedicationList = new ArrayList<>();
        try {
            medicationAddManualDataAdapter = new MedicationAddManualDataAdapter(
                    arrMedicationList, WeightUpdateData.this);

        } catch (Exception ex) {
            log.error(TAG + " bindMedicationData ", ex);
        }

    }
    /* Medication Related Control */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_data_mode_menu, menu);
        // The delete item is only visible while a stored record is being edited.
        MenuItem item = menu.findItem(R.id.action_delete_record);
        if (isUpdateRecord) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A weight change recomputes BMR, and also AMR once a grade is present; a grade change
     * recomputes AMR from the BMR text. Both watchers also fire on programmatic setText, as in
     * getData and setDefaultData.
     */
    private void calculateBmrAmrData() {

        etWeight.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or unparsable weight text makes getBMRKCal throw
                    // NumberFormatException, which is caught here and leaves BMR and AMR as they
                    // were. Example in metric mode: 80 kg for a male of 180 cm and 40 years shows
                    // 1796 with the calories label.
                    int bmrValue = getBMRKCal();
                    etBMR.setText(bmrValue
                            + " "
                            + getResources()
                            .getString(com.dalnenor.bleapi.R.string.lbl_Calories_Unit));
                    // AMR follows the new BMR as the activity-level watcher computes it.
                    if (!etActivityLevel.getText().toString().trim().isEmpty())
                        etAMR.setText((int) getAMRCal(bmrValue)
                                + " "
                                + getResources().getString(
                                com.dalnenor.bleapi.R.string.lbl_Calories_Unit));

                } catch (ParseException | NumberFormatException e) {
                    log.error(TAG + " btn set click ..", e);
                }
            }
        });

        etActivityLevel.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // An empty grade blanks AMR instead of trying to parse it.
                if (arg0.toString().trim().isEmpty()) {
                    {
                        etAMR.setText("");
                    }
                } else {
                    try {
                        // The BMR text is read back from its field and stripped of its unit before
                        // parsing. A grade outside 1–5 gives AMR 0 through getAMRCal, and a
                        // non-numeric grade or an empty BMR field lands in the catch, which only
                        // logs.
                        String amrCalory = etBMR.getText().toString();
                        int iValue = Integer
                                .parseInt(removeUnitValue(amrCalory));
                        int iBmr = (int) getAMRCal(iValue);
                        etAMR.setText(iBmr
                                + " "
                                + getResources().getString(
                                com.dalnenor.bleapi.R.string.lbl_Calories_Unit));
                    } catch (NumberFormatException ex) {
                        log.error(TAG + " " + from
                                + " activity level input error:" + ex.getMessage() + ", " + ex.getCause());
                    }
                }
            }
        });
    }

    /**
     * Loads the record named by the "id" extra and converts the stored date and time formats to
     * the display formats; nothing is shown when the lookup returns null or an empty list. The
     * order of setText calls matters. Setting the weight and the grade fires the watchers, so the
     * stored BMR and AMR are written afterwards and win. Finally the measured fields are enabled
     * only for records added by hand.
     */
    private void getData() {

        Bundle b = getIntent().getExtras();

        int id = b.getInt("id");
        ArrayList<ScaleMeasurement> scaleMeasurementArr = gewichtDataHelper
                .getSelectedMeasurement(id);

        ScaleMeasurement scaleMeasurement = null;
        if (scaleMeasurementArr != null && scaleMeasurementArr.size() > 0) {
            scaleMeasurement = scaleMeasurementArr.get(0);
            String tStrMeasurementDate, tStrMeasurementTime;
            tStrMeasurementDate = scaleMeasurement.getMeasurementDate();

            try {
                // Stored dates are year-month-day with dashes. On a parse error the raw stored
                // string is what ends up in the field.
                Date date = Constants.getDateStringToDateFormationParse(tStrMeasurementDate, FORMATTER_HELPER.getDF_YMD_DASH(), false);
                tStrMeasurementDate = Constants.getDateFormatting(date, DATE_FORMAT, false);
            } catch (ParseException pEx) {
                log.error("getData() - ", pEx);
            }

            tStrMeasurementTime = scaleMeasurement.getMeasurementTime();
            try {

                // The stored time holds a full date-time, and only hours and minutes are shown, in
                // 24-hour form or in 12-hour form with the formatter's meridian symbols.
                Date date = Constants.getDateStringToDateFormationParse(tStrMeasurementTime, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                if (TIME_FORMAT.equals("24-hours")) {
                    tStrMeasurementTime = FORMATTER_HELPER.getTfHHmmWithSymbols().format(date);


                } else {
                    tStrMeasurementTime = FORMATTER_HELPER.getTfhhmmaWithSymbols().format(date);

                }
            } catch (ParseException pEx) {
                log.error("getData() - ", pEx);
            }


            strWeightKG = String.valueOf(scaleMeasurement.getWeightKg());
            strBonemassKG = String.valueOf(scaleMeasurement.getBoneMassKg());
            strWeightLB = String.valueOf(scaleMeasurement.getWeightPound());
            strBonemassLB = String
                    .valueOf(scaleMeasurement.getBoneMassPound());
            // With a comma separator, String.replace turns every '.' into ','. For example, 72.5f
            // gives "72.5" and then "72,5"; these are the strings updateRecord compares with the
            // field text.
            if (separator.equals(",")) {
                strWeightKG = strWeightKG.replace(
                        strWeightKG.charAt(strWeightKG.indexOf(".")),
                        separator.charAt(0));
                strBonemassKG = strBonemassKG.replace(
                        strBonemassKG.charAt(strBonemassKG.indexOf(".")),
                        separator.charAt(0));
                strWeightLB = strWeightLB.replace(strWeightLB
                                .charAt(strWeightLB.indexOf(".")),
                        separator.charAt(0));
                strBonemassLB = strBonemassLB.replace(strBonemassLB
                                .charAt(strBonemassLB.indexOf(".")),
                        separator.charAt(0));
            }

            @SuppressWarnings("UnusedAssignment")
            float fWeight = 0;
            @SuppressWarnings("UnusedAssignment")
            Double dBoneMass = null;
            // Weight and bone mass are shown in the unit system currently set in
            // Constants.METRIC_FORMAT, and any value other than "Metric" shows pounds.
            if (Constants.METRIC_FORMAT.equals("Metric")) {
                fWeight = scaleMeasurement.getWeightKg();
                dBoneMass = (double) scaleMeasurement.getBoneMassKg();
            } else {
                fWeight = scaleMeasurement.getWeightPound();
                dBoneMass = (double) scaleMeasurement.getBoneMassPound();
            }

            Double dBodyFat = (double) scaleMeasurement.getBodyFatPct();
            Double dWater = (double) scaleMeasurement.getWaterPct();
            Double dMuscle = (double) scaleMeasurement.getMusclePct();
            int iActivityLevel = scaleMeasurement.getActivityGrade();
            int iBMR = scaleMeasurement.getBMRKCal();
            int iAMR = scaleMeasurement.getAMRKCal();

            // Set Data on Control
            if (dWater == 0) {
                etWater.setText("");
            } else {
                String waterValue = FORMATTER_HELPER.getDecimalFormatZero().format(dWater) + " "
                        + getResources().getString(com.dalnenor.bleapi.R.string.percentage);

                etWater.setText(waterValue);
            }

            if (dMuscle == 0) {
                etMuscle.setText("");
            } else {
                String muscleValue = FORMATTER_HELPER.getDecimalFormatZero().format(dMuscle) + " "
                        + getResources().getString(com.dalnenor.bleapi.R.string.percentage);

                etMuscle.setText(muscleValue);
            }

            if (dBoneMass == 0) {
                etBonemass.setText("");
            } else {
                String boneMassValue = FORMATTER_HELPER.getDecimalFormatZero().format(dBoneMass) + " "
                        + (Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg)
                        : getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb));

                etBonemass.setText(boneMassValue);
            }

            if (dBodyFat == 0) {
                etBodyfat.setText("");
            } else {
                String bodyFatValue = FORMATTER_HELPER.getDecimalFormatZero().format(dBodyFat) + " "
                        + getResources().getString(com.dalnenor.bleapi.R.string.percentage);
                etBodyfat.setText(bodyFatValue);
            }

            etMeasurementDate.setText(tStrMeasurementDate);
            etMeasurementTime.setText(tStrMeasurementTime);
            // Setting the weight fires the weight watcher, and setting the grade fires the grade
            // watcher. The stored AMR and BMR set right after replace whatever the watchers
            // computed.
            etWeight.setText(GewichtCalculations.getCulturedNo(this, Double.valueOf(String.valueOf(fWeight)))
                    + " "
                    + (Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg)
                    : getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb)));
            etActivityLevel.setText(String.valueOf(iActivityLevel));
            etAMR.setText(iAMR + " "
                    + getResources().getString(com.dalnenor.bleapi.R.string.lbl_Calories_Unit));
            etBMR.setText(iBMR + " "
                    + getResources().getString(com.dalnenor.bleapi.R.string.lbl_Calories_Unit));
            etComment.setText(scaleMeasurement.getComment());
            // Records whose IsAddedManually flag is false get their measured fields disabled,
            // while date, time, comment and medication stay editable.
            isEditTextEnabled(scaleMeasurement.getIsAddedManually());

        }
    }

    public void isEditTextEnabled(boolean isAddedManually) {
        etWeight.setEnabled(isAddedManually);
        etBodyfat.setEnabled(isAddedManually);
        etWater.setEnabled(isAddedManually);
        etMuscle.setEnabled(isAddedManually);
        etBonemass.setEnabled(isAddedManually);
        etActivityLevel.setEnabled(isAddedManually);
        etAMR.setEnabled(isAddedManually);
        etAMR.setEnabled(isAddedManually);
    }

    @Override
    public void onClick(View v) {
        // changeLocale(true) runs before the date picker opens; onDateSet and onDateCancel both
        // call changeLocale(false), so each close of the picker must reach one of them.
        if (v.getId() == etMeasurementDate.getId()) {
            commonDataHelper.changeLocale(true);
            try {
                showDatePicker(etMeasurementDate, FORMATTER_HELPER
                                .getDateFormat(), "start",
                        WeightUpdateData.this, false);

            } catch (Exception ex) {
                log.error(TAG + " onClick() etMeasurementDate ", ex);
            }
        } else if (v.getId() == etMeasurementTime.getId()) {
            boolean flag = TIME_FORMAT.equals(TIME_FORMAT_24_HOURS_VALUE) ? true
                    : false;
            try {
                // The time dialog gets a maximum-time limit when isMaxTimeLimitSet reports the
                // chosen date as today, and the picked time comes back through onTimeSet.
                setTimeFromDialog(etMeasurementTime,
                        false,
                        false, isMaxTimeLimitSet(), WeightUpdateData.this);
            } catch (Exception ex) {
                log.error(TAG + " onClick() etMeasurementTime ", ex);
            }

        } else if (v.getId() == etWeight.getId()) {
            showWeightDialog();
        } else if (v.getId() == etBodyfat.getId()) {
            showBodyFatDialog();
        } else if (v.getId() == etWater.getId()) {
            showWaterPctDialog();
        } else if (v.getId() == etMuscle.getId()) {
            showMusclePctDialog();
        } else if (v.getId() == etBonemass.getId()) {
            showBonemassDialog();
        } else if (v.getId() == btnUpdate.getId()) {
            // Saving starts only after validation passes. execute(true) makes the task insert or
            // update, depending on isUpdateRecord.
            if (validation()) {
                new UserOperationTask().execute(true);
                Constants.IS_NEW_TASK = true;
            }

        }/* Medication Related Control */ else if (v.getId() == tvMedicationLink.getId()) {

            // The medication screen only opens when at least one medication record exists;
            // otherwise an alert is shown. The current selection and the mode travel as extras.
            if (gewichtDataHelper.countMedicationRecords() > 0) {
                Constants.IS_NEW_TASK = true;
                getBaseContext().getResources().getConfiguration();

                Intent i = new Intent(WeightUpdateData.this,
                        MedicationInfoList.class);

                i.putExtra("isUpdateRecord", isUpdateRecord);

                i.putExtra("MEDICATION_DATA", medicationData);

                // onActivityResult handles the edit and the new record code the same way.
                startActivityForResult(i, isUpdateRecord ? RequestIdentifier.MEDICATION_REF_UPDATE_RECORD : RequestIdentifier.MEDICATION_REF_ADD_RECORD);
            } else {
                showError(getResources().getString(
                        com.dalnenor.bleapi.R.string.Medicaton_alrt_msg));
            }
        } else if (v.getId() == ivActivitylevelInfoIcon.getId()) {
            // Builds a non-cancelable dialog that lists the five activity grades, each with its
            // header text; only the close icon dismisses it, and its window background is made
            // transparent.
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_activitylevel_info, null);
            SHCTextView tvActivityLevel1 = dialogView.findViewById(R.id.tvActivityLevel1);
            SHCTextView tvActivityLevel2 = dialogView.findViewById(R.id.tvActivityLevel2);
            SHCTextView tvActivityLevel3 = dialogView.findViewById(R.id.tvActivityLevel3);
            SHCTextView tvActivityLevel4 = dialogView.findViewById(R.id.tvActivityLevel4);
            SHCTextView tvActivityLevel5 = dialogView.findViewById(R.id.tvActivityLevel5);
            tvActivityLevel1.setText(getString(com.dalnenor.bleapi.R.string.lbl_ActivityLevelInfo_Header1) + " " + getString(com.dalnenor.bleapi.R.string.AddMeasurement_lblActivityLevel1Header));
            tvActivityLevel2.setText(getString(com.dalnenor.bleapi.R.string.lbl_ActivityLevelInfo_Header2) + " " + getString(com.dalnenor.bleapi.R.string.AddMeasurement_lblActivityLevel2Header));
            tvActivityLevel3.setText(getString(com.dalnenor.bleapi.R.string.lbl_ActivityLevelInfo_Header3) + " " + getString(com.dalnenor.bleapi.R.string.AddMeasurement_lblActivityLevel3Header));
            tvActivityLevel4.setText(getString(com.dalnenor.bleapi.R.string.lbl_ActivityLevelInfo_Header4) + " " + getString(com.dalnenor.bleapi.R.string.AddMeasurement_lblActivityLevel4Header));
            tvActivityLevel5.setText(getString(com.dalnenor.bleapi.R.string.lbl_ActivityLevelInfo_Header5) + " " + getString(com.dalnenor.bleapi.R.string.AddMeasurement_lblActivityLevel5Header));
            ImageView ivInfopopClose = dialogView.findViewById(R.id.ivInfopopClose);
            final AlertDialog alertdialogue = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            ivInfopopClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertdialogue.dismiss();
                }
            });
            alertdialogue.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            alertdialogue.show();
        }
    }


    /**
     * Collects the label of every empty required field (date, time, weight, activity grade) into
     * one message, then checks that the grade is a whole number from 1 to 5. A grade out of range
     * shows its own alert and returns at once, so any missing-field message is dropped. With an
     * empty time and grade 7, only the range alert appears. A non-numeric grade only logs and
     * returns false, with no alert.
     */
    private boolean validation() {
        String error = "";
        boolean isValid = true;
        if (etMeasurementDate.getText().length() == 0) {
            error += getString(com.dalnenor.bleapi.R.string.Datalist_lblDate) + "\n";
            isValid = false;
        }
        if (etMeasurementTime.getText().length() == 0) {
            error += getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time) + "\n";
            isValid = false;
        }
        if (etWeight.getText().length() == 0) {
            error += getString(com.dalnenor.bleapi.R.string.Btn_Scale) + "\n";
            isValid = false;
        }
        if (etActivityLevel.getText().length() == 0) {
            error += getString(com.dalnenor.bleapi.R.string.DeviceSettings_lblActivityHeader) + "\n";
            isValid = false;
        }
        if (etActivityLevel.getText().length() != 0) {
            int tempActivityLevel;
            try {
                tempActivityLevel = Integer.parseInt(etActivityLevel.getText().toString());
                if (tempActivityLevel < 1 || tempActivityLevel > 5) {
                    showError(getString(com.dalnenor.bleapi.R.string.alert_activitlevel_range));
                    return false;
                }
            } catch (NumberFormatException ex) {
                log.error(TAG + " " + from
                        + " validation error:" + ex.getMessage() + ", " + ex.getCause());
                return false;
            }
        }

        if (!isValid) {
            showError(getString(com.dalnenor.bleapi.R.string.Validations_RequireFieldMessage) + "\n" + error);
        }
        return isValid;
    }

    /**
     * Shows the message in a one-button alert whose callbacks do nothing, so dismissing it leaves
     * the screen unchanged.
     */
    @Override
    protected void showError(String errorMessage) {
        new SHCInformationDialog().showInformationSingleButtonDialog(WeightUpdateData.this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), errorMessage,
                false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks() {
                    @Override
                    public void clickDialogButtonCancel() {

                    }

                    @Override
                    public void clickDialogButtonYes() {

                    }
                });


    }

    /**
     * The Boolean argument chooses the work. true inserts or updates according to isUpdateRecord,
     * and false deletes the record scaleMeasurementId. doInBackground returns the argument
     * unchanged, so onPostExecute tells a save (true) from a delete (false).
     */
    private class UserOperationTask extends SHCThreading<Boolean, Void, Boolean> {
        // Progress Dialog Display on UI thread before Execute
        @Override
        public void onPreExecute() {
            // The dialog is created once and reused. It is shown only when not already visible or
            // added, since adding a fragment that is already added fails.
            if (progressDialog == null)
                progressDialog = new SHCProgressDialog();
            if (!progressDialog.isVisible() && !progressDialog.isAdded()) {
                progressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), TAG, true);
            }
        }

        @Override
        public Boolean doInBackground(Boolean... param) {
            boolean isInsertOrUpdate = param[0];
            // Insert or Update New Record
            if (isInsertOrUpdate) {
                if (!isUpdateRecord) {
                    try {
                        // insertRecord returns the new row id. It is used here to reload the
                        // record for the result intent and later as the ScaleMeasurementID of the
                        // medication links.
                        mInsertUpdateCounter = insertRecord();
                        if (mInsertUpdateCounter > 0) {
                            scaleMeasurement = gewichtDataHelper.getScaleMeasurementByMeasurementId(mInsertUpdateCounter);
                        }
                        Constants.isGewichtGraphNeedToUpdate = true;
                        Constants.UPDATE_GEWICHT_GUAGE = true;
                        Constants.isGewichtRecordAddedOrUpdated = true;
                        // After showSelectedMedication, arrMedicationList holds the same entries
                        // as medicationData, so a non-empty list means there is a selection for
                        // insertMedicationRef to walk. For an edit, the links are rewritten in
                        // onPostExecute instead.
                        if (arrMedicationList.size() > 0) {

                            insertMedicationRef();

                        }
                    } catch (ParseException e) {
                        log.error("UserOperationTask : Insert Record", e);
                    }
                } else {
                    try {
                        // For an edit, the counter holds the result of updateRecord, and the
                        // reload uses the existing id.
                        mInsertUpdateCounter = updateRecord();
                        if (mInsertUpdateCounter > 0) {
                            scaleMeasurement = gewichtDataHelper.getScaleMeasurementByMeasurementId(scaleMeasurementId);
                        }
                        Constants.isGewichtGraphNeedToUpdate = true;
                        Constants.UPDATE_GEWICHT_GUAGE = true;
                        Constants.isGewichtRecordAddedOrUpdated = true;
                    } catch (ParseException e) {
                        log.error("UserOperationTask : Update Record", e);
                    }
                }
            } else {
                try {
                    // Removes the record, records history for it and removes its medication links.
                    // Any exception only logs, and the screen still returns the "Delete"
                    // operation.
                    gewichtDataHelper
                            .deleteScaleMeasurementRecord(scaleMeasurementId);
                    gewichtDataHelper.manageHistory(scaleMeasurementId);

                    // Delete Medication Ref Table
                    gewichtDataHelper.deleteMedicationRef(scaleMeasurementId);

                } catch (Exception ex) {
                    log.error(TAG, "UserOperationTask : Delete Record", ex);
                }
            }

            return isInsertOrUpdate;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // For an edit, medication links are deleted and inserted again on the UI thread after
            // the update, whatever the update result was; after a delete they stay deleted.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Insert Selected Medication
            if (isUpdateRecord && result)
                insertSelectedMedication(isUpdateRecord);
            // After a save, data is returned and the screen finishes only when
            // mInsertUpdateCounter is above 0; otherwise the screen stays open. A delete always
            // returns the "Delete" operation.
            if (result) {
                if (mInsertUpdateCounter > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("CurrentMeasurement", scaleMeasurement);
                    intent.putExtra("bmi", scaleBMI);
                    getUpdatedData("Update", intent);
                }
            } else {
                Intent intent = new Intent();
                getUpdatedData("Delete", intent);
            }

        }

    }

    /**
     * Called only from the delete sheet's callback. It starts the delete task and sets the shared
     * flags right away, before the task finishes.
     */
    private void btnWeightDelete() {
        new UserOperationTask().execute(false);
        Constants.isActivityGraphNeedToUpdate = true;
        Constants.UPDATE_GEWICHT_GUAGE = true;
        Constants.isActivityRecordAddedOrUpdated = true;

    }

    private void deleteData() {
        // The sheet is shown only when not already added, so a second tap cannot add the same
        // fragment twice.
        if ((bottomSheetDeleteMeasurement != null) && (!bottomSheetDeleteMeasurement.isAdded())) {
            bottomSheetDeleteMeasurement.show(getSupportFragmentManager(), bottomSheetDeleteMeasurement.getTag());
        }
    }

    /* Show Picker Muscle Pct*/
    private void showMusclePctDialog() {
        try {
            // The picker is bound to etMuscle, and its arguments go unchanged to
            // Utilities.initializationPicker and the dialog. The chosen whole and fraction parts
            // are joined with a '.' and parsed; for example, 42 and 5 give 42.5, which is
            // formatted with one decimal and the percent label.
            CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
            pv.getInstance(etMuscle,
                    utilities.initializationPicker(etMuscle,
                            new String[]{getResources().getString(com.dalnenor.bleapi.R.string.percentage)}, 25, 81, 0, 0, 1, 0, false,
                            true, false, 0, 10, 0, 0, 1, 0, 25, 0, Constants.NUMBER_PICKER_FOR_WEIGHT_MUSCLE, true)
                    , new CommonNumberPickerListenerInterface() {
                        @Override
                        public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                            // Because the '.' is concatenated before Double.parseDouble, parsing
                            // does not depend on the locale; only the final format call applies
                            // the locale's separator.
                            String musclePctValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue())) +
                                    " " + getResources().getString(com.dalnenor.bleapi.R.string.percentage);
                            etMuscle.setText(musclePctValue);
                        }
                    }).show(getSupportFragmentManager(), "dialog");


        } catch (Exception ex) {
            log.error(TAG + " itemClick Weight Muscle picker : ", ex);
        }
    }

    /* Show Picker Water Pct*/
    private void showWaterPctDialog() {
        try {
            // Follows the same pattern as the muscle picker, for etWater; an exception while
            // building the dialog only logs.
            CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
            pv.getInstance(etWater,
                    utilities.initializationPicker(etWater, new String[]{getResources()
                                    .getString(com.dalnenor.bleapi.R.string.percentage)}, 25, 76, 0, 0, 1, 0, false,
                            true, false, 0, 10, 0, 0, 1, 0, 25, 0, Constants.NUMBER_PICKER_FOR_WEIGHT_WATER_PCT, true)
                    , new CommonNumberPickerListenerInterface() {
                        @Override
                        public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                            String waterValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue()))
                                    + " " + getResources().getString(com.dalnenor.bleapi.R.string.percentage);
                            etWater.setText(waterValue);
                        }
                    }).show(getSupportFragmentManager(), "dialog");

        } catch (Exception ex) {
            log.error(TAG + " itemClick Weight Water picker : ", ex);
        }
    }


    /* Show Picker Weight*/
    private void showWeightDialog() {
        // Any format other than "Metric" gets the pound picker and label. The picked value is
        // saved as shown, and insertRecord or updateRecord converts it with the factor 2.2046.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            try {
                CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
                pv.getInstance(etWeight,
                        utilities.initializationPicker(etWeight, new String[]{getResources()
                                        .getString(com.dalnenor.bleapi.R.string.Unit_Kg)}, 5, 201,
                                0, 0, 1, 0, false,
                                true, false, 0, 10, 0, 0, 1, 0, 50, 0, Constants.NUMBER_PICKER_FOR_WEIGHT, true)
                        , new CommonNumberPickerListenerInterface() {
                            @Override
                            public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                                // For example, 72 and 5 give "72.5", which is parsed to 72.5 and
                                // shown with one decimal and the kilogram label.
                                String weightValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue()))
                                        + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                                etWeight.setText(weightValue);
                            }
                        }).show(getSupportFragmentManager(), "dialog");

            } catch (Exception ex) {
                log.error(TAG + " itemClick Weight Metric picker : ", ex);
            }
        } else {
            try {
                CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
                pv.getInstance(etWeight,
                        utilities.initializationPicker(etWeight, new String[]{getResources()
                                        .getString(com.dalnenor.bleapi.R.string.Unit_lb)}, 11, 442,
                                0, 0, 1, 0, false,
                                true, false, 0, 10, 0, 0, 1, 0, 110, 0, Constants.NUMBER_PICKER_FOR_WEIGHT, true)
                        , new CommonNumberPickerListenerInterface() {
                            @Override
                            public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                                String weightValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue()))
                                        + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
                                etWeight.setText(weightValue);
                            }
                        }).show(getSupportFragmentManager(), "dialog");

            } catch (Exception ex) {
                log.error(TAG + " itemClick Weight Imperial picker : ", ex);
            }

        }
    }

    /* Show Picker Bone Mass*/
    private void showBonemassDialog() {
        // The pound picker is used only when METRIC_FORMAT is exactly "Imperial"; any other value
        // gets the kilogram picker.
        if (Constants.METRIC_FORMAT.equals("Imperial")) {
            try {
                CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
                pv.getInstance(etBonemass,
                        utilities.initializationPicker(etBonemass, new String[]{getResources()
                                        .getString(com.dalnenor.bleapi.R.string.Unit_lb)}, 3, 47, 0, 0, 1, 0, false,
                                true, false, 0, 10, 0, 0, 1, 0, 3, 3, Constants.NUMBER_PICKER_FOR_WEIGHT_BONES, true)
                        , new CommonNumberPickerListenerInterface() {
                            @Override
                            public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                                String boneMassValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue()))
                                        + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
                                etBonemass.setText(boneMassValue);
                            }
                        }).show(getSupportFragmentManager(), "dialog");
            } catch (Exception ex) {
                log.error(TAG + " itemClick Weight Bones Imperial picker : ", ex);
            }
        } else {
            try {
                CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
                pv.getInstance(etBonemass,
                        utilities.initializationPicker(etBonemass, new String[]{getResources()
                                        .getString(com.dalnenor.bleapi.R.string.Unit_Kg)}, 1, 22, 0, 0, 1, 0, false,
                                true, false, 0, 10, 0, 0, 1, 0, 3, 0, Constants.NUMBER_PICKER_FOR_WEIGHT_BONES, true)
                        , new CommonNumberPickerListenerInterface() {
                            @Override
                            public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                                String boneMassValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue()))
                                        + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                                etBonemass.setText(boneMassValue);
                            }
                        }).show(getSupportFragmentManager(), "dialog");
            } catch (Exception ex) {
                log.error(TAG + "itemClick Weight Bones Metric picker : ", ex);
            }
        }

    }

    /* Show Picker Body Fat*/
    private void showBodyFatDialog() {
        try {
            // Follows the same pattern as the muscle picker, for etBodyfat, with the percent
            // label.
            CommonNumberPickerDialog pv = new CommonNumberPickerDialog();
            pv.getInstance(etBodyfat,
                    utilities.initializationPicker(etBodyfat, new String[]{getResources()
                                    .getString(com.dalnenor.bleapi.R.string.percentage)}, 3, 81, 0, 0, 1, 0, false,
                            true, false, 0, 10, 0, 0, 1, 0, 3, 0, Constants.NUMBER_PICKER_FOR_WEIGHT_BODY_FAT, true)
                    , new CommonNumberPickerListenerInterface() {
                        @Override
                        public void setGoalSetting(CommonPickerListenerModel resultantValue) {
                            String bodyFatPctValue = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(Double.parseDouble(resultantValue.getPickerValue() + "." + resultantValue.getSecondPickerValue()))
                                    + " " + getResources().getString(com.dalnenor.bleapi.R.string.percentage);
                            etBodyfat.setText(bodyFatPctValue);
                        }
                    }).show(getSupportFragmentManager(), "dialog");
        } catch (Exception ex) {
            log.error(TAG + " itemClick Weight BodyFat picker : ", ex);
        }
    }


    /**
     * Updates the record scaleMeasurementId from the fields and returns the helper's result, which
     * is 0 when the record is not found. The stored record is read first for its Source. A value
     * that is unchanged since loading keeps both stored units, and a changed one is converted with
     * 2.2046. History is recorded only when the result is above 0.
     */
    private int updateRecord() throws ParseException {
        ArrayList<ScaleMeasurement> scaleMeasurementArr = gewichtDataHelper
                .getSelectedMeasurement(scaleMeasurementId);
        int result = 0;
        if (scaleMeasurementArr.size() > 0 && null != scaleMeasurementArr) {
            ScaleMeasurement scaleMeasurement = scaleMeasurementArr.get(0);
            int lActivityGrade;
            String strSource, strMeasurementDate, strUpdatedDate, strMeasurementTime, strBoneMassKg, strBodyFatPct, strWaterPct, strMusclePct, strWeightKg, strGlobalTime;
            double dWeightKg = 0, dWeightPound = 0, dBoneMassKg = 0, dBoneMassPound = 0, dBodyFatPct = 0, dWaterPct = 0, dMusclePct = 0;
            strSource = scaleMeasurement.getSource();
            strMeasurementDate = scaleMeasurement.getMeasurementDate();
            // UpdatedDate and GlobalTime both take the current time, with different formats and
            // flag values.
            strUpdatedDate = Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            strGlobalTime = Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            strBoneMassKg = etBonemass.getText().toString();
            strBodyFatPct = etBodyfat.getText().toString();
            strWaterPct = etWater.getText().toString();
            strMusclePct = etMuscle.getText().toString();
            strWeightKg = etWeight.getText().toString();
            // Validation has already checked that the grade is a number from 1 to 5, so for a save
            // started from the button this parse succeeds.
            lActivityGrade = Integer.parseInt(etActivityLevel.getText()
                    .toString());
            strBoneMassKg = removeUnitValue(strBoneMassKg);
            strBodyFatPct = removeUnitValue(strBodyFatPct);
            strWaterPct = removeUnitValue(strWaterPct);
            strMusclePct = removeUnitValue(strMusclePct);
            strWeightKg = removeUnitValue(strWeightKg);
            ContentValues contentValues = new ContentValues();
            //Get the Time
            String seconds = FORMATTER_HELPER.getTfss().format(new Date());
            String hours = "", minutes = "", am = "";
            if (TIME_FORMAT.equals("24-hours")) {
                Date dt = Constants.getDateStringToDateFormationParse(
                        etMeasurementTime.getText().toString(),
                        FORMATTER_HELPER.getTF_HHmm(), false);
                hours = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_HH(),
                        false);
                minutes = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_mm(),
                        false);

            } else {
                // The shared 12-hour formatter is rebuilt with the localized meridian labels so
                // the field text parses. This replaces the formatter on FORMATTER_HELPER for every
                // later user, including getData and setDefaultData.
                FORMATTER_HELPER.getDateFormatSymbols().setAmPmStrings(meridianFormat);
                FORMATTER_HELPER.setTfhhmmaWithSymbols(new SimpleDateFormat(FORMATTER_HELPER.getTF_hhmm_a(), FORMATTER_HELPER.getDateFormatSymbols()));
                Date dt = FORMATTER_HELPER.getTfhhmmaWithSymbols().parse(etMeasurementTime.getText()
                        .toString());
                hours = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_hh(),
                        false);
                minutes = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_mm(),
                        false);
                am = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTf_a(),
                        false);
            }

            // Date text, hour, minute, seconds and meridian are joined and parsed with the
            // matching date-time formatter. In 24-hour mode the meridian is empty, so the text
            // ends with a space.
            String datetime = etMeasurementDate.getText().toString() + " "
                    + hours + ":" + minutes + ":" + seconds + " " + am;

            Date dt = null;
            try {
                if (TIME_FORMAT.equals("24-hours")) {
                    dt = FORMATTER_HELPER.getDF_TF_hhmmss()
                            .parse(datetime);
                } else {
                    dt = FORMATTER_HELPER.getDF_TF_hhmmssa()
                            .parse(datetime);
                }
                strMeasurementTime = Constants.getDateFormatting(dt, FORMATTER_HELPER
                        .getDF_YMDHMS_DASH(), false);

            } catch (ParseException pEx) {
                log.error("updateRecords() - ", pEx);
            }

            if (Constants.METRIC_FORMAT.equals("Metric")) {
                // Unchanged text keeps both stored numbers exactly and avoids a round trip through
                // the factor. A changed kilogram value is converted; for example, 80 kg gives
                // 176.368 lb.
                if (!strWeightKG.equals(strWeightKg)) {//Changed Value
                    dWeightKg = FORMATTER_HELPER.getDecimalFormat().parse(strWeightKg).doubleValue();
                    dWeightPound = (2.2046 * dWeightKg);
                } else {//Previous Value
                    dWeightKg = FORMATTER_HELPER.getDecimalFormat().parse(strWeightKG).doubleValue();
                    dWeightPound = FORMATTER_HELPER.getDecimalFormat().parse(strWeightLB).doubleValue();
                }
                if (strBoneMassKg.length() != 0) {
                    if (!strBonemassKG.equals(strBoneMassKg)) {//Changed Value
                        dBoneMassKg = FORMATTER_HELPER.getDecimalFormat().parse(strBoneMassKg).doubleValue();
                        dBoneMassPound = (2.2046 * dBoneMassKg);
                    } else {//Previous Value
                        dBoneMassKg = FORMATTER_HELPER.getDecimalFormat().parse(strBonemassKG).doubleValue();
                        dBoneMassPound = FORMATTER_HELPER.getDecimalFormat().parse(strBonemassLB).doubleValue();
                    }
                }
            } else {//Imperial
                // In this branch the field holds pounds. A changed 176.4 lb becomes 176.4 / 2.2046
                // ≈ 80.01 kg.
                if (!strWeightLB.equals(strWeightKg)) {//Changed Value
                    dWeightPound = FORMATTER_HELPER.getDecimalFormat().parse(strWeightKg).doubleValue();
                    dWeightKg = (dWeightPound / 2.2046);
                } else {//Previous Value
                    dWeightPound = FORMATTER_HELPER.getDecimalFormat().parse(strWeightLB).doubleValue();
                    dWeightKg = FORMATTER_HELPER.getDecimalFormat().parse(strWeightKG).doubleValue();
                }
                if (strBoneMassKg.length() != 0) {
                    // Like the weight, the pound field is compared with the loaded pound string,
                    // so an unchanged value keeps both stored units.
                    if (!strBonemassLB.equals(strBoneMassKg)) {//Changed Value
                        dBoneMassPound = FORMATTER_HELPER.getDecimalFormat().parse(strBoneMassKg).doubleValue();
                        dBoneMassKg = (dBoneMassPound / 2.2046);
                    } else {//Previous Value
                        dBoneMassPound = FORMATTER_HELPER.getDecimalFormat().parse(strBonemassLB).doubleValue();
                        dBoneMassKg = FORMATTER_HELPER.getDecimalFormat().parse(strBonemassKG).doubleValue();
                    }
                }
            }
            // Empty optional fields count as 0, and the puts below skip any value that is not
            // above 0.
            if (strWaterPct.length() == 0) {
                dWaterPct = 0;
            } else {
                dWaterPct = FORMATTER_HELPER.getDecimalFormat().parse(strWaterPct).doubleValue();
            }
            if (strMusclePct.length() == 0) {
                dMusclePct = 0;
            } else {
                dMusclePct = FORMATTER_HELPER.getDecimalFormat().parse(strMusclePct).doubleValue();
            }
            if (strBodyFatPct.length() == 0) {
                dBodyFatPct = 0;
            } else {
                dBodyFatPct = FORMATTER_HELPER.getDecimalFormat().parse(strBodyFatPct).doubleValue();
            }
            // BMI is computed from the current weight field. BMR and AMR are read from their
            // fields, which the watchers filled, and are not recomputed here.
            scaleBMI = getBMI();
            int iBMR = Integer.parseInt(removeUnitValue(etBMR.getText().toString()));
            int iAMR = Integer.parseInt(removeUnitValue(etAMR.getText().toString()));
            String appVersionAndDeviceId = APP_TYPE_AND_VERSION + APP_DEVICE_ID;

            // The update source keeps everything from the first "SCM" in the stored Source,
            // prefixed by the current app type, version and device id.
            String recordNumber = strSource.substring(
                    strSource.indexOf("SCM"), strSource.length());

            strSource = appVersionAndDeviceId + recordNumber;
            //Update
            contentValues.put("MeasurementDate", Constants.getDateFormatting(dt,
                    FORMATTER_HELPER.getDF_YMD_DASH(), false));
            contentValues.put("MeasurementTime", Constants.getDateFormatting(dt,
                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
            contentValues.put("UpdatedDate", strUpdatedDate);
            contentValues.put("GlobalTime", strGlobalTime);
            contentValues.put("WeightKg", dWeightKg);
            contentValues.put("WeightPound", dWeightPound);
            if (dBodyFatPct > 0) {
                contentValues.put("BodyFatPct", dBodyFatPct);
            }
            if (dWaterPct > 0) {
                contentValues.put("WaterPct", dWaterPct);
            }
            if (dMusclePct > 0) {
                contentValues.put("MusclePct", dMusclePct);
            }
            if (dBoneMassKg > 0) {
                contentValues.put("BoneMassKg", dBoneMassKg);
            }
            if (dBoneMassPound > 0) {
                contentValues.put("BoneMassPound", dBoneMassPound);
            }

            contentValues.put("BMI", scaleBMI);
            contentValues.put("BMRKCal", iBMR);

            // AMR is written only when above 0, while BMR is always written.
            if (iAMR > 0) {
                contentValues.put("AMRKCal", iAMR);
            }

            contentValues.put("ActivityGrade", lActivityGrade);
            contentValues.put("Comment", etComment.getText().toString());
            // Every update marks the record as included in the graph and updated by hand, with
            // impedance 0.
            contentValues.put("IncludeInGraph", true);
            contentValues.put("IsUpdatedManually", true);
            contentValues.put("UpdatedSource", strSource);
            contentValues.put("Impedance", 0);
            result = gewichtDataHelper.updateScaleMeasurementRecord(
                    contentValues, scaleMeasurementId);
            if (result > 0) {
                gewichtDataHelper.manageHistory(scaleMeasurementId);
            }

        }
        return result;
    }

    /**
     * Computes BMR from the weight field, the user's age in whole years from Constants.DOB, and
     * Constants.HeightCM. The coefficients differ by Gender and, for Diverse, by BiologicalGender,
     * and the sum is truncated to int. A gender or biological gender not matched here yields 0.
     */
    private int getBMRKCal() throws ParseException {

        int lCalories = 0;
        double dWeightInKG = 0;

        //Convert Weight to kg and store
        String weightValue = removeUnitValue(etWeight.getText().toString());

        // The comma becomes a point because Double.parseDouble only accepts '.'; "72,5" becomes
        // "72.5".
        if (weightValue.contains(",")) {
            weightValue = removeUnitValue(etWeight.getText().toString().replace(",", "."));
        }
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            dWeightInKG = Double.parseDouble(weightValue);
        } else {
            dWeightInKG = Double.parseDouble(weightValue) / 2.2046;
        }

        DateTime dateOfBirth = new DateTime(Constants.DOB);
        DateTime curDate = new DateTime();
        // Age counts full years from midnight of the birth date to now, so it steps up on the
        // birthday itself.
        Years age = Years.yearsBetween(dateOfBirth.toDateMidnight(), curDate);

        double dWeight = 0;
        double dHeightInCm = 0;
        double dAge = 0;

        // Metric male example: 80 kg, 180 cm and 40 years give 66.473 + 1100.08 + 900.594 − 270.2
        // = 1796.947, which is returned as 1796.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            if (Constants.Gender == Enumeration.Gender.Male.getGender()) {
                //weight
                dWeight = dWeightInKG * 13.751;
                dWeight = dWeight + 66.473;

                //height
                dHeightInCm = Constants.HeightCM;
                dHeightInCm = dHeightInCm * 5.0033;

                //getage
                dAge = age.getYears();
                dAge = dAge * 6.755;

                lCalories = (int) (dWeight + dHeightInCm - dAge);

            } else if (Constants.Gender == Enumeration.Gender.Female.getGender()) {

                //weight
                dWeight = dWeightInKG * 9.463;

                //height
                dHeightInCm = Constants.HeightCM;
                dHeightInCm = dHeightInCm * 1.8496;

                //age
                dAge = age.getYears();
                dAge = dAge * 4.6756;

                // Metric female example: 60 kg, 165 cm and 30 years give 655.0955 + 567.78 +
                // 305.184 − 140.268 = 1387.79, which is returned as 1387.
                lCalories = (int) (655.0955 + dWeight + dHeightInCm - dAge);

            } else if (Constants.Gender == Enumeration.Gender.Diverse.getGender()) {

                // Diverse takes the male or female coefficients according to BiologicalGender.
                if (Constants.BiologicalGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {

                    //weight
                    dWeight = dWeightInKG * 13.751;
                    dWeight = dWeight + 66.473;

                    //height
                    dHeightInCm = Constants.HeightCM;
                    dHeightInCm = dHeightInCm * 5.0033;

                    //age
                    dAge = age.getYears();
                    dAge = dAge * 6.755;

                    lCalories = (int) (dWeight + dHeightInCm - dAge);

                } else if (Constants.BiologicalGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                    //weight
                    dWeight = dWeightInKG * 9.463;

                    //height
                    dHeightInCm = Constants.HeightCM;
                    dHeightInCm = dHeightInCm * 1.8496;

                    //age
                    dAge = age.getYears();
                    dAge = dAge * 4.6756;

                    lCalories = (int) (655.0955 + dWeight + dHeightInCm - dAge);
                }
            }

        } else {
            // The non-metric branch turns the kilogram weight back into pounds with 2.205 and the
            // height into inches with 2.54, and then uses pound and inch coefficients. Male
            // example for 80 kg, 180 cm and 40 years: 176.4 × 6.23 + 66.473 = 1165.445, 70.866 ×
            // 12.7 = 900, and the total minus 270.2 is 1795.245, returned as 1795.
            if (Constants.Gender == Enumeration.Gender.Male.getGender()) {

                //weight
                dWeight = dWeightInKG * 2.205;
                dWeight = dWeight * 6.23;
                dWeight = dWeight + 66.473;

                //height
                dHeightInCm = Constants.HeightCM;
                dHeightInCm = dHeightInCm / 2.54;
                dHeightInCm = dHeightInCm * 12.7;

                //age
                dAge = age.getYears();
                dAge = dAge * 6.755;

                lCalories = (int) (dWeight + dHeightInCm - dAge);

            } else if (Constants.Gender == Enumeration.Gender.Female.getGender()) {

                //weight
                dWeight = dWeightInKG * 2.205;
                // Female example for 60 kg, 165 cm and 30 years: 132.3 × 4.35 = 575.505, 64.96 ×
                // 4.7 = 305.315, and 655.0955 + 575.505 + 305.315 − 140.268 = 1395.65, returned as
                // 1395.
                dWeight = dWeight * 4.35;

                //height
                dHeightInCm = Constants.HeightCM;
                dHeightInCm = dHeightInCm / 2.54;
                dHeightInCm = dHeightInCm * 4.7;

                //age
                dAge = age.getYears();
                dAge = dAge * 4.6756;

                lCalories = (int) (655.0955 + dWeight + dHeightInCm - dAge);

            } else if (Constants.Gender == Enumeration.Gender.Diverse.getGender()) {
                // This follows the same split by BiologicalGender as the metric Diverse case, with
                // the pound and inch coefficients.
                if (Constants.BiologicalGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {
                    //weight
                    dWeight = dWeightInKG * 2.205;
                    dWeight = dWeight * 6.23;
                    dWeight = dWeight + 66.473;

                    //height
                    dHeightInCm = Constants.HeightCM;
                    dHeightInCm = dHeightInCm / 2.54;
                    dHeightInCm = dHeightInCm * 12.7;

                    //age
                    dAge = age.getYears();
                    dAge = dAge * 6.755;

                    lCalories = (int) (dWeight + dHeightInCm - dAge);

                } else if (Constants.BiologicalGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                    //weight
                    dWeight = dWeightInKG * 2.205;
                    dWeight = dWeight * 4.35;

                    //height
                    dHeightInCm = Constants.HeightCM;
                    dHeightInCm = dHeightInCm / 2.54;
                    dHeightInCm = dHeightInCm * 4.7;

                    //age
                    dAge = age.getYears();
                    dAge = dAge * 4.6756;

                    lCalories = (int) (655.0955 + dWeight + dHeightInCm - dAge);
                }
            }
        }

        return lCalories;
    }

    /**
     * AMR is BMR times an activity factor for grade 1–5, for example male grade 3: 1701 × 1.5 =
     * 2551. Any other grade or unmatched gender returns 0, and non-numeric text throws
     * NumberFormatException, which the weight and activity-level watchers catch.
     */
    private double getAMRCal(int iBMR) {
        double dBMR = 0;
        if (Constants.Gender == Enumeration.Gender.Male.getGender()) {
            //activity grade
            int iAGrade = Integer.parseInt(etActivityLevel.getText().toString());
            if (iAGrade == 1) {
                dBMR = iBMR * 1.15f;
            } else if (iAGrade == 2) {
                dBMR = iBMR * 1.4f;
            } else if (iAGrade == 3) {
                dBMR = iBMR * 1.5f;
            } else if (iAGrade == 4) {
                dBMR = iBMR * 1.85f;
            } else if (iAGrade == 5) {
                dBMR = iBMR * 2.1f;
            }

        } else if (Constants.Gender == Enumeration.Gender.Female.getGender()) {
            //activity grade
            int iAGrade = Integer
                    .parseInt(etActivityLevel.getText().toString());
            // Female factors differ from grade 2 upwards. For example, grade 3 with BMR 1387 gives
            // 1387 × 1.45 ≈ 2011.15, which the callers truncate to 2011.
            if (iAGrade == 1) {
                dBMR = iBMR * 1.15f;
            } else if (iAGrade == 2) {
                dBMR = iBMR * 1.35f;
            } else if (iAGrade == 3) {
                dBMR = iBMR * 1.45f;
            } else if (iAGrade == 4) {
                dBMR = iBMR * 1.7f;
            } else if (iAGrade == 5) {
                dBMR = iBMR * 2.0f;
            }
        } else if (Constants.Gender == Enumeration.Gender.Diverse.getGender()) {
            // Diverse takes the male or female factor table according to BiologicalGender; any
            // other value leaves 0.
            if (Constants.BiologicalGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {
                int iAGrade = Integer
                        .parseInt(etActivityLevel.getText().toString());
                if (iAGrade == 1) {
                    dBMR = iBMR * 1.15f;
                } else if (iAGrade == 2) {
                    dBMR = iBMR * 1.4f;
                } else if (iAGrade == 3) {
                    dBMR = iBMR * 1.5f;
                } else if (iAGrade == 4) {
                    dBMR = iBMR * 1.85f;
                } else if (iAGrade == 5) {
                    dBMR = iBMR * 2.1f;
                }
            } else if (Constants.BiologicalGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                int iAGrade = Integer
                        .parseInt(etActivityLevel.getText().toString());
                if (iAGrade == 1) {
                    dBMR = iBMR * 1.15f;
                } else if (iAGrade == 2) {
                    dBMR = iBMR * 1.35f;
                } else if (iAGrade == 3) {
                    dBMR = iBMR * 1.45f;
                } else if (iAGrade == 4) {
                    dBMR = iBMR * 1.7f;
                } else if (iAGrade == 5) {
                    dBMR = iBMR * 2.0f;
                }
            }
        }

        return dBMR;
    }

    /**
     * Inserts a new record marked as added by hand and returns the row id from the helper. The
     * time is rebuilt the same way as in updateRecord. Source joins the app type and version, the
     * device id, "SCM" and the record number of the max id read before the insert. Every
     * exception, including parse failures, is caught and logged here, so the declared
     * ParseException never leaves this method.
     */
    private int insertRecord() throws ParseException {

        // Holds the current max id until the new record has been inserted
        int recentAddedId = 0;
        try {
            int lActivityGrade;
            String deviceName, strMeasurementTime, strBoneMassKg, strBodyFatPct, strWaterPct, strMusclePct, strWeightKg, strGlobalTime, strCreatedDate;
            double dWeightKg = 0, dWeightPound = 0, dBoneMassKg = 0, dBoneMassPound = 0, dBodyFatPct = 0, dWaterPct = 0, dMusclePct = 0;
            ContentValues contentValues = new ContentValues();
            //Get the Time
            String seconds = FORMATTER_HELPER.getTfss().format(new Date());
            String hours = "", minutes = "", am = "";
            if (TIME_FORMAT.equals("24-hours")) {
                Date dt = Constants.getDateStringToDateFormationParse(
                        etMeasurementTime.getText().toString(), FORMATTER_HELPER.getTF_HHmm(), false);
                hours = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_HH(),
                        false);
                minutes = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_mm(),
                        false);
            } else {
                // This replaces the shared 12-hour formatter with one that uses the localized
                // labels, as in updateRecord.
                FORMATTER_HELPER.getDateFormatSymbols().setAmPmStrings(meridianFormat);
                FORMATTER_HELPER.setTfhhmmaWithSymbols(new SimpleDateFormat(FORMATTER_HELPER.getTF_hhmm_a(), FORMATTER_HELPER.getDateFormatSymbols()));
                Date dt = FORMATTER_HELPER.getTfhhmmaWithSymbols().parse(etMeasurementTime.getText()
                        .toString());
                hours = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_hh(),
                        false);
                minutes = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTF_mm(),
                        false);
                am = Constants.getDateFormatting(dt, FORMATTER_HELPER.getTf_a(),
                        false);
            }

            String datetime = etMeasurementDate.getText().toString() + " " + hours + ":" + minutes + ":" + seconds + " " + am;

            Date dt = null;
            if (TIME_FORMAT.equals("24-hours")) {
                dt = FORMATTER_HELPER.getDF_TF_hhmmss().parse(datetime);
            } else {
                dt = FORMATTER_HELPER.getDF_TF_hhmmssa().parse(datetime);

            }
            strMeasurementTime = Constants.getDateFormatting(dt, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            strGlobalTime = Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            strBoneMassKg = etBonemass.getText().toString();
            strBodyFatPct = etBodyfat.getText().toString();
            strWaterPct = etWater.getText().toString();
            strMusclePct = etMuscle.getText().toString();
            strWeightKg = etWeight.getText().toString();

            lActivityGrade = Integer.parseInt(etActivityLevel.getText().toString());
            strBoneMassKg = removeUnitValue(strBoneMassKg);
            strBodyFatPct = removeUnitValue(strBodyFatPct);
            strWaterPct = removeUnitValue(strWaterPct);
            strMusclePct = removeUnitValue(strMusclePct);
            strWeightKg = removeUnitValue(strWeightKg);

            strCreatedDate = Constants.getDateFormatting(new Date(),
                    FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                    false);
            // The max id is read before the insert so that Source can be built from it, and the
            // variable is then reused for the insert result.
            recentAddedId = gewichtDataHelper.getScaleMeasurementMaxValue();
            deviceName = APP_TYPE_AND_VERSION + APP_DEVICE_ID + "SCM"
                    + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(recentAddedId);
            contentValues.put("UserId", USER_ID);
            if (Constants.METRIC_FORMAT.equals("Metric")) {
                dWeightKg = FORMATTER_HELPER.getDecimalFormat().parse(strWeightKg).doubleValue();
                dWeightPound = (2.2046 * dWeightKg);
                if (strBoneMassKg.length() != 0) {
                    dBoneMassKg = FORMATTER_HELPER.getDecimalFormat().parse(strBoneMassKg).doubleValue();
                    dBoneMassPound = (2.2046 * dBoneMassKg);
                } else {
                    dBoneMassKg = 0;
                    dBoneMassPound = 0;
                }
            } else {
                // setMaximumFractionDigits(1) changes the shared DecimalFormat's output for all
                // later formatting through FORMATTER_HELPER; it does not limit what parse accepts
                // here.
                FORMATTER_HELPER.getDecimalFormat().setMaximumFractionDigits(1);
                dWeightPound = FORMATTER_HELPER.getDecimalFormat().parse(strWeightKg).doubleValue();
                // For example, 176.4 lb gives 176.4 / 2.2046 ≈ 80.01 kg.
                dWeightKg = (dWeightPound / 2.2046);
                if (strBoneMassKg.length() != 0) {
                    dBoneMassPound = FORMATTER_HELPER.getDecimalFormat().parse(strBoneMassKg).doubleValue();
                    dBoneMassKg = (dBoneMassPound / 2.2046);
                } else {
                    dBoneMassKg = 0;
                    dBoneMassPound = 0;
                }
            }

            if (strWaterPct.length() == 0) {
                dWaterPct = 0;
            } else {
                dWaterPct = FORMATTER_HELPER.getDecimalFormat().parse(strWaterPct).doubleValue();
            }
            if (strMusclePct.length() == 0) {
                dMusclePct = 0;
            } else {
                dMusclePct = FORMATTER_HELPER.getDecimalFormat().parse(strMusclePct).doubleValue();
            }
            if (strBodyFatPct.length() == 0) {
                dBodyFatPct = 0;
            } else {
                dBodyFatPct = FORMATTER_HELPER.getDecimalFormat().parse(strBodyFatPct).doubleValue();
            }
            scaleBMI = getBMI();
            int iBMR = Integer.parseInt(removeUnitValue(etBMR.getText()
                    .toString()));
            int iAMR = Integer.parseInt(removeUnitValue(etAMR.getText()
                    .toString()));
            contentValues.put("MeasurementDate", Constants.getDateFormatting(dt, FORMATTER_HELPER.getDF_YMD_DASH(), false));
            contentValues.put("MeasurementTime", strMeasurementTime);

            contentValues.put("WeightKg", dWeightKg);
            contentValues.put("WeightPound", dWeightPound);
            if (dBodyFatPct > 0) {
                contentValues.put("BodyFatPct", dBodyFatPct);
            }
            if (dWaterPct > 0) {
                contentValues.put("WaterPct", dWaterPct);
            }
            if (dMusclePct > 0) {
                contentValues.put("MusclePct", dMusclePct);
            }
            if (dBoneMassKg > 0) {
                contentValues.put("BoneMassKg", dBoneMassKg);
            }
            if (dBoneMassPound > 0) {
                contentValues.put("BoneMassPound", dBoneMassPound);
            }
            contentValues.put("BMI", scaleBMI);
            contentValues.put("BMRKCal", iBMR);
            // Unlike updateRecord, this always writes AMR, and it sets IsAddedManually to true,
            // DeviceId to 0 and IsNewRecord to true.
            contentValues.put("AMRKCal", iAMR);
            contentValues.put("ActivityGrade", lActivityGrade);
            contentValues.put("IsAddedManually", true);
            contentValues.put("IsUpdatedManually", false);
            contentValues.put("DeviceId", 0);
            contentValues.put("CreatedDate", strCreatedDate);
            contentValues.put("GlobalTime", strGlobalTime);
            contentValues.put("IsDeleted", false);
            contentValues.put("IsNewRecord", true);
            contentValues.put("Comment", etComment.getText().toString());
            contentValues.put("IncludeInGraph", true);
            contentValues.put("Source", deviceName);
            contentValues.put("Impedance", 0);

            // The id returned by the helper replaces the max id read earlier, and history is
            // recorded only for an id above 0.
            recentAddedId = gewichtDataHelper.insertScaleMeasurementRecord(contentValues);

            insertedId = recentAddedId;
            if (recentAddedId > 0) {
                gewichtDataHelper.manageHistory(recentAddedId);
            }

        } catch (Exception ex) {
            log.error("insertRecords() - ", ex);
        }

        return recentAddedId;
    }

    // Remove Unit Values
    public String removeUnitValue(String unitValueRemove) {
        // Removes every occurrence of the label found by getUnitValue together with its leading
        // space; for example, "72,5" plus a space and the kilogram label gives "72,5". Text with
        // no known label comes back unchanged.
        String getUnitValue = getUnitValue(unitValueRemove);

        return unitValueRemove != null ? unitValueRemove.replace(getUnitValue, "") : unitValueRemove;

    }

    // Get Unit value from Control
    public String getUnitValue(String strValue) {
        // Labels are tested in a fixed order (kilogram, pound, percent, calories), and the first
        // one contained wins. The returned target includes the space that the display code puts
        // before every unit.
        if (strValue.contains(getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg))) {
            strValue = " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
        } else if (strValue.contains(getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb))) {
            strValue = " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
        } else if (strValue.contains(getResources().getString(com.dalnenor.bleapi.R.string.percentage))) {
            strValue = " " + getResources().getString(com.dalnenor.bleapi.R.string.percentage);
        } else if (strValue.contains(getResources().getString(com.dalnenor.bleapi.R.string.lbl_Calories_Unit))) {
            strValue = " " + getResources().getString(com.dalnenor.bleapi.R.string.lbl_Calories_Unit);
        } else {
            strValue = "";
        }
        return strValue;
    }

    /* calculate BMI */
    private double getBMI() {

        // Metric mode uses kg / m²; for example, 80 kg at 180 cm gives 80 / 3.24 ≈ 24.69. Imperial
        // mode uses 703 × lb / in², with height taken from HeightFeet and HeightInch; for example,
        // 176 lb at 5 ft 11 in gives 123728 / 5041 ≈ 24.54. A height of zero inches there returns
        // 0.
        double bmiValue = 0.0;
        String bmiWeight = removeUnitValue(etWeight.getText().toString());
        // The comma becomes a point so Double.parseDouble accepts the weight text.
        if (bmiWeight.contains(",")) {
            bmiWeight = removeUnitValue(etWeight.getText().toString()
                    .replace(",", "."));
        }
        double bmiWeightKg = 0.0, mHeightInInches, dHeight;
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            dHeight = Constants.HeightCM;
            dHeight = dHeight / 100;
            bmiWeightKg = Double.parseDouble(bmiWeight);
        } else {

            mHeightInInches = (Constants.HeightFeet * 12)
                    + Constants.HeightInch;
            if (mHeightInInches > 0) {
                bmiWeightKg = Double.parseDouble(bmiWeight);
                dHeight = 703 * bmiWeightKg;
                bmiWeightKg = dHeight;
                dHeight = mHeightInInches;
            } else
                return bmiValue;
        }
        bmiValue = (bmiWeightKg / (dHeight * dHeight));

        return bmiValue;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills in today's date and the current time in the active format, and a weight. The weight is
     * the helper's stored user weight when above 0; otherwise it is 50 kg, or 110.23 lb (50 ×
     * 2.2046) in "Imperial" mode. Setting the weight fires the BMR watcher, and bone mass only
     * gets a unit hint.
     */
    private void setDefaultData() throws ParseException {
        Date SystemDate = new Date(System.currentTimeMillis());
        //Set Date on Control
        etMeasurementDate.setText(Constants.getDateFormatting(SystemDate, DATE_FORMAT, false));
        //Get Time Format
        if (TIME_FORMAT.equals("24-hours")) {
            etMeasurementTime.setText(FORMATTER_HELPER.getTfHHmmWithSymbols().format(SystemDate));
        } else {
            etMeasurementTime.setText(FORMATTER_HELPER.getTfhhmmaWithSymbols().format(SystemDate));
        }
        String weightUnit;
        if (gewichtDataHelper.getUserWeight() <= 0) {
            weightUnit = (Constants.METRIC_FORMAT.equals("Imperial") ? FORMATTER_HELPER.getDecimalFormatOnePrecision().format(110.23) :
                    FORMATTER_HELPER.getDecimalFormatOnePrecision().format(50D)) + " " + (Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg)
                    : getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb));
            etWeight.setText(weightUnit);
        } else {
            weightUnit = FORMATTER_HELPER.getDecimalFormatOnePrecision().format(gewichtDataHelper.getUserWeight())
                    + " " + (Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg)
                    : getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb));
            etWeight.setText(weightUnit);
        }
        etBonemass.setHint(Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg)
                : getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb));

    }

    @Override
    public void onResume() {
        super.onResume();
        // The separator and meridian labels are reloaded on every resume so that a locale change
        // made while the screen was away is picked up. The helpers are created again only if they
        // are missing.
        separator = getResources().getString(com.dalnenor.bleapi.R.string.separator);
        meridianFormat = getResources().getStringArray(com.dalnenor.bleapi.R.array.time_ampm);
        if (gewichtDataHelper == null)
            gewichtDataHelper = new GewichtDataHelper(getApplicationContext());
        if (commonDataHelper == null)
            commonDataHelper = new CommonDataHelper(getApplicationContext());
    }


    /* Medication Related Control */
    private void insertMedicationRef() {
        // Writes one link row for each entry of medicationData. Each row points at
        // scaleMeasurementId when editing, or at the new id in mInsertUpdateCounter when adding.
        // CreatedDate and GlobalTime come from the same timestamp, and every inserted row gets its
        // own history entry.
        int iMedicationRef;
        int iMedicationRefMaxValue = gewichtDataHelper
                .getMedicationRefMaxValue();

        Date SystemDate = new Date();
        String createdDate = Constants.getDateFormatting(SystemDate, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);

        String globalDate = Constants.getDateFormatting(SystemDate, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
        // Insert Record
        for (int iCount = 0; iCount < medicationData.size(); iCount++) {

            Medication medicationData = this.medicationData.get(iCount);
            ContentValues cv = new ContentValues();
            cv.put("MedicationId", medicationData.getMedicationId());
            if (isUpdateRecord)
                cv.put("ScaleMeasurementID", scaleMeasurementId);
            else
                cv.put("ScaleMeasurementID", mInsertUpdateCounter);

            String strSource;
            String source = APP_TYPE_AND_VERSION + APP_DEVICE_ID;
            // Record numbers count up from the max link id read before the loop; with max 10 and
            // three medications, the numbers come from 10, 11 and 12.
            String recNumber = com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(iMedicationRefMaxValue
                    + iCount);
            strSource = source + "MMR" + recNumber;
            cv.put("UserId", USER_ID);
            cv.put("Dose", medicationData.getDoseValue());
            cv.put("DoseUnit", medicationData.getDoseUnit());
            cv.put("HowOftenTaken", medicationData.getHowOftenTaken());
            cv.put("CreatedDate", createdDate);
            cv.put("GlobalTime", globalDate);
            cv.put("Revision", 0);
            cv.put("Source", strSource);

            iMedicationRef = gewichtDataHelper.insertMedicationRefRecord(cv);
            gewichtDataHelper.manageMedicationRefHistory(iMedicationRef);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From SDK 33 the typed getSerializable overload is used, and older versions use the
        // untyped one. When the result carries no extras, medicationData keeps its previous list.
        if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b != null) {
                if (Build.VERSION.SDK_INT >= 33)
                    medicationData = (ArrayList<Medication>) b.getSerializable("MEDICATION_DATA", ArrayList.class);
                else
                    medicationData = (ArrayList<Medication>) b.getSerializable("MEDICATION_DATA");
            }
            if (medicationData.size() > 0) {
                // A non-empty selection passes through setMedicationData before it is shown. An
                // empty one is shown as it is, which hides the medication row.
                medicationData = gewichtDataHelper
                        .setMedicationData(medicationData);
                showSelectedMedication(medicationData);
            } else {
                showSelectedMedication(medicationData);
            }
        } else if (requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD
                && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b != null) {

                if (Build.VERSION.SDK_INT >= 33)
                    medicationData = (ArrayList<Medication>) b.getSerializable("MEDICATION_DATA", ArrayList.class);
                else
                    medicationData = (ArrayList<Medication>) b.getSerializable("MEDICATION_DATA");
            }
            if (medicationData.size() > 0) {
                medicationData = gewichtDataHelper
                        .setMedicationData(medicationData);
                showSelectedMedication(medicationData);
            } else {
                showSelectedMedication(medicationData);
            }
        }

    }

    private void showSelectedMedication(
            ArrayList<Medication> medicationData) {
        try {

            // The list is cleared and refilled in place, so the adapter built in
            // bindMedicationData keeps the same list object. An exception, for example from a null
            // selection, only logs.
            if (arrMedicationList != null && arrMedicationList.size() > 0) {
                arrMedicationList.clear();
            }
            arrMedicationList.addAll(medicationData);
            etMedication.addTxtValues(arrMedicationList);
            etMedication.format();
            if (arrMedicationList.size() > 0) {
                etMedication.setVisibility(View.VISIBLE);
                veCRTargetManageAc.setVisibility(View.VISIBLE);
            } else {
                etMedication.setVisibility(View.GONE);
                veCRTargetManageAc.setVisibility(View.GONE);
            }

        } catch (Exception ex) {

            log.error(TAG
                    + " showSelectedMedication ", ex);

        }

    }
    /* Medication Related Control */

    @Override
    public void onBackPressed() {
        Constants.IS_NEW_TASK = true;
        super.onBackPressed();
    }


    /* Medication Related Control */
    private void insertSelectedMedication(Boolean isUpdateRecord) {
        try {
            // For an edit, every existing link of the record is deleted first and the current
            // selection is then inserted, so the stored links end up matching medicationData. An
            // empty selection leaves the record without links.
            if (isUpdateRecord == true) {

                gewichtDataHelper.deleteMedicationRef(scaleMeasurementId);

            }
            //Insert Medication Ref Table
            insertMedicationRef();

        } catch (Exception ex) {
            log.error(TAG);
        }
    }
    /* Medication Related Control */

    public void getUpdatedData(String operation, Intent intent) {
        try {
            // Packs the operation, the date and time text, the weight stripped of its unit, both
            // ids, and the two list positions copied from the launching intent (0 when absent). It
            // then sets RESULT_OK and finishes.
            intent.putExtra("operation", operation);
            intent.putExtra("date", etMeasurementDate.getText().toString());
            intent.putExtra("time", etMeasurementTime.getText().toString());
            intent.putExtra("weight", removeUnitValue(etWeight.getText().toString()));
            intent.putExtra("id", scaleMeasurementId);
            intent.putExtra("insertId", insertedId);
            intent.putExtra("dataListPosition", getIntent().getIntExtra("dataListPosition", 0));
            intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            log.error(TAG + " getUpdatedData", ex);
        }
    }


    @Override
    public void finish() {
        // The shared flag is set on every call to finish, including the one from getUpdatedData.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }


    @Override
    public void onTimeSet(int hourOfDay, int minute, EditText editDate) {
        // The picked hour and minute are written in the active display format by setCurrentTime.
        setCurrentTime(hourOfDay, minute);
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        try {
            // The calendar starts at the current time, and only year, zero-based month and day are
            // changed. After the date is written, the locale is restored and checkCurrentDate
            // pulls a future time back to now.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DATE, dayOfMonth);
            etMeasurementDate.setText(Constants.getDateFormatting(calendar.getTime(), DATE_FORMAT, false));
            commonDataHelper.changeLocale(false);
            checkCurrentDate();
            etMeasurementTime.requestFocus();
        } catch (Exception ex) {
            log.error(TAG + " : onDateSet: Exception: " + ex);
        }

    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    @Override
    public void onDateCancel() {
        // Cancelling restores the locale that was switched in onClick before the picker opened.
        commonDataHelper.changeLocale(false);
    }


    /**
     * Method to check and update current date and time
     */
    private void checkCurrentDate() {
        // Splits the time at the first ':' and the first ' '. 12-hour text reads "hh:mm label",
        // and 24-hour text from setCurrentTime ends with a space, which supplies the second index.
        String str_time = etMeasurementTime.getText().toString();
        int Index1 = str_time.indexOf(":");
        int Index2 = str_time.indexOf(" ");
        mHr = str_time.substring(0, Index1);
        mMin = str_time.substring(Index1 + 1, Index2);
        mMeridian = str_time.substring(Index2 + 1);
        int hour = 0;
        // The label becomes an hour offset. The index-1 label adds 12 except at 12, and 12 with
        // the index-0 label becomes hour 0. For example, 03:15 with index 1 gives 15:15, and 12:10
        // with index 0 gives 00:10.
        if (mHr.equals("12") && mMeridian.equals(meridianFormat[1])) {
            hour = 0;
        } else if (mMeridian.equals(meridianFormat[1])) {
            hour = 12;
        } else if (mHr.equals("12") && mMeridian.equals(meridianFormat[0])) {
            hour = 0;
            mHr = (Integer.parseInt(mHr) - 12) + "";
        }

        Calendar selectedCalendar = Calendar.getInstance();
        try {
            selectedCalendar.setTime(Constants.getDateStringToDateFormationParse(etMeasurementDate.getText().toString(), DATE_FORMAT, false));
        } catch (ParseException pEx) {
            log.error(TAG, " checkCurrentDate() ", pEx);
        }
        if (TIME_FORMAT.equals("24-hours")) {
            selectedCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mHr));
        } else {
            selectedCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mHr) + hour);
        }
        selectedCalendar.set(Calendar.MINUTE, Integer.parseInt(mMin));
        selectedCalendar.set(Calendar.SECOND, 0);
        selectedCalendar.set(Calendar.MILLISECOND, 0);
        // When compareTime returns a positive value for the chosen date and time, the field is
        // reset to the current clock time.
        if (com.obbetia.connect.healthmanager.core.util.Utilities.compareTime(selectedCalendar.getTime()) > 0) {
            Calendar cal = Calendar.getInstance();
            setCurrentTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
    }

    /**
     * Method for set current time
     */
    private void setCurrentTime(int hourOfDay, int minute) {
        // 24-hour text is zero-padded and ends with a space; for example, 9:05 gives "09:05 ". In
        // 12-hour mode, 0 becomes 12 with the index-0 label, 12 keeps the index-1 label, and 13–23
        // lose 12 with the index-1 label; for example, 15:30 gives 03:30 with the index-1 label.
        int hour_of_day = hourOfDay;
        mHr = hour_of_day + "";
        mMin = minute + "";
        if (mHr.length() != 2) {
            mHr = "0" + mHr;
        }
        if (mMin.length() != 2) {
            mMin = "0" + mMin;
        }

        if (TIME_FORMAT.equals("24-hours")) {
            String time = mHr + ":" + mMin + " ";
            etMeasurementTime.setText(time);
        } else {
            mMeridian = "";
            if (hour_of_day > 12) {
                mMeridian = meridianFormat[1];
                hour_of_day -= 12;
            } else if (hour_of_day == 0) {
                hour_of_day += 12;
                mMeridian = meridianFormat[0];
            } else if (hour_of_day == 12) {
                mMeridian = meridianFormat[1];
            } else {
                mMeridian = meridianFormat[0];
            }
            mHr = hour_of_day + "";
            mMin = minute + "";
            if (mHr.length() != 2) {
                mHr = "0" + mHr;
            }
            if (mMin.length() != 2) {
                mMin = "0" + mMin;
            }
            String time = mHr + ":" + mMin + " " + mMeridian;
            etMeasurementTime.setText(time);
        }
    }

    /**
     * Returns true when the selected date is today, so the time picker is limited to the current time.
     */
    private boolean isMaxTimeLimitSet() {

        Date selectedDate;
        try {
            // The date field is parsed with the helper's date format; on a parse error no time
            // limit is applied.
            selectedDate = FORMATTER_HELPER.getDateFormat().parse(etMeasurementDate.getText().toString());
            if (com.obbetia.connect.healthmanager.core.util.Utilities.compareDate(selectedDate) == 0) {
                return true;
            }
        } catch (ParseException pEx) {
            log.error(TAG, " isMaxTimeLimitSet() ", pEx);
        }

        return false;
    }


}
