/*
 * Builds an A4 PDF report of the user's profile and stored scale, blood pressure, activity and
 * sleep measurements, then offers it through an email chooser. A click on the export button runs
 * only when haveInternet(false) returns true, and it starts two independent background tasks.
 * PdfExportStatisticsAsync records today's export count when the current time lies inside a start
 * and end date pair read through AccessToken. ExportTask shows a progress dialog and calls
 * createPDF, which fills the shared pdfDocument field section by section in a fixed order and then
 * hands the finished file to sendEmail. Profile values come from static Constants fields, and
 * measurement lists come from three data helpers created in onCreate and recreated in onResume
 * when null.
 */
package com.cydezo.healthcoach.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.PdfExportStatistics;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PdfExportStatisticsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.common.utility.extendedControls.PDFDocument;
import com.cydezo.common.utility.extendedControls.PDFDocument.PDFTableColumn;
import com.cydezo.common.utility.extendedControls.PDFDocument.PDFTableRow;

import de.elmetix.healthcoach.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity owns the export screen, the PDF being built and the two background tasks started by
 * the export button.
 */
public class Export extends BaseActivity {

    /**
     * Prefix for every log line in this class, and also the second argument given to PDFDocument
     * when a document is created.
     */
    private String TAG = "Export";
    /**
     * SLF4J logger used alongside android.util.Log, so most errors are written to both.
     */
    private final Logger log = LoggerFactory.getLogger(Export.class);

    /**
     * Replaced by a new instance in createPDFDocument on every export; each add*New method writes
     * into it, so it must be created first.
     */
    private PDFDocument pdfDocument = null;
    /**
     * Loaded from the assets in onCreate; used for table data cells and passed to PDFDocument as
     * its regular face.
     */
    private Typeface typefaceFreeSans = null;
    /**
     * Loaded in onCreate; used for table header cells and passed to PDFDocument as its bold face.
     */
    private Typeface typefaceFreeSansBold = null;
    /**
     * Scratch formatter that addUserDetailsNew and getDateTime reassign to a new pattern before
     * each use, so it holds only the last pattern set.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Gives one fraction digit with the default locale's separator, e.g. 72.46 becomes "72.5" and
     * 70 becomes "70.0".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Scratch holder for the date parsed inside getDateTime.
     */
    private Date measureDate = null;

    private Button btnExport = null;
    /**
     * Created on the first export in ExportTask.onPreExecute and reused by later exports.
     */
    private ProgressDialog progressDialog = null;

    private MoreDataHelper mMoreDataHelper = null;
    private ActivitySensorDataHelper mActivitySensorDataHelper = null;
    private SleepDataHelper mSleepDataHelper = null;

    /**
     * Kept so that a new click or finish() can cancel the previous statistics task while it is
     * still running.
     */
    private PdfExportStatisticsAsync pdfExportStatisticsAsync = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById is used for the toolbar and the export
        // button.
        setContentView(R.layout.fragment_export);

        displayToolbar();
        // The helpers are created before any export can start, because the section builders skip
        // their tables when a helper is null.
        mMoreDataHelper = new MoreDataHelper();
        mActivitySensorDataHelper = new ActivitySensorDataHelper(this);
        mSleepDataHelper = new SleepDataHelper(this);

        // if normal font is required
        typefaceFreeSans = Typeface.createFromAsset(getAssets(), "fonts/FreeSans.ttf");

        // if bold font is required
        typefaceFreeSansBold = Typeface.createFromAsset(getAssets(), "fonts/FreeSansBold.ttf");

        // The button click is the only place that starts the export tasks.
        btnExport = findViewById(R.id.btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Without a connection neither task starts and only the no-internet warning is
                // shown.
                if (haveInternet(false)) {
                    try {
                        // Logs the user id and notes which of the two typefaces is null, since
                        // both are handed to the PDF code.
                        log.info(TAG + " ExportTask for UserId:" + Constants.USER_ID
                                + (typefaceFreeSans != null ? "" : ", typefaceFreeSans is null")
                                + (typefaceFreeSansBold != null ? "" : ", typefaceFreeSansBold is null"));

                        // Any still running statistics task is cancelled before its reference is
                        // overwritten, so finish() only needs to track the latest one.
                        checkCloseAsync(pdfExportStatisticsAsync);
                        pdfExportStatisticsAsync = new PdfExportStatisticsAsync(Export.this);
                        // THREAD_POOL_EXECUTOR lets this task and the export task run in parallel
                        // rather than one after the other on the serial executor.
                        pdfExportStatisticsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // The export task is not stored in a field, so finish() cannot cancel it;
                        // a second click starts another export alongside the first.
                        new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "ExportTask : " + e.getMessage());
                        log.error(TAG + " ExportTask : " + e.getMessage());
                    }
                } else {
                    showError(getResources().getString(R.string.Warning_NoInternet));
                }
            }
        });

        Utilities.setLocale(Constants.LANGUAGE, this);
    }

    /**
     * Shows the toolbar with an empty title and hides its info icon and save label, which this
     * screen does not use.
     */
    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Each export starts from a fresh document, so content from an earlier export is never carried
     * over.
     */
    private void createPDFDocument() {
        pdfDocument = new PDFDocument(this, TAG, typefaceFreeSans, typefaceFreeSansBold);
        // Line height and paragraph size both take the pdf_title_textSize resource value.
        pdfDocument.setLineHeight(getResources().getInteger(R.integer.pdf_title_textSize));
        pdfDocument.setParagraphTextSize(getResources().getInteger(R.integer.pdf_title_textSize));
        pdfDocument.setMargin(40, 80);
        // One A4 page is created; the file name given here is the file later returned by
        // getPdfFile and attached to the email.
        pdfDocument.createPdfPage((int) PDFDocument.PDF_A4.getWidth(), (int) PDFDocument.PDF_A4.getHeight(), 1, "HealthCoachApp_DataExport.pdf", this);
    }

    /**
     * Writes the export heading, the personal-info header and one "label : value" line each for
     * gender, first name, last name, birthday and height.
     */
    private void addUserDetailsNew() {
        pdfDocument.addParagraph(getResources().getString(R.string.export_details),
                getResources().getInteger(R.integer.pdf_title_textSize),
                pdfDocument.getTypefaceParagraphTextBold());

        pdfDocument.addEmptyLine(1);

        pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_PersonalInfoHeader),
                getResources().getInteger(R.integer.pdf_title_textSize),
                pdfDocument.getTypefaceParagraphTextBold());

        pdfDocument.addEmptyLine(1);

        // Gender 1 prints the male label; any other value, including 0, prints the female label.
        String gender = Constants.Gender == 1
                ? getResources().getString(R.string.PersonalInfo_Segment_Male)
                : getResources().getString(R.string.PersonalInfo_Segment_Female);

        Date tempData = null;
        // The stored birth date is expected in the pattern yyyy-MM-dd'T'HH:mm:ss.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        try {

            // An empty birth date is only logged; parsing still runs, throws ParseException, and
            // the birthday line stays blank.
            if (TextUtils.isEmpty(Constants.DOB)) {
                log.info(TAG + "addUserDetails DOB is null or empty");
            }

            // A null birth date makes parse throw NullPointerException, which the generic catch
            // below handles the same way.
            tempData = dateFormat.parse(Constants.DOB);
            // The display pattern is set only after a successful parse, so whenever tempData is
            // non-null the birthday below uses Constants.DATE_FORMAT.
            dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        } catch (ParseException e) {
            Log.e(TAG, "addUserDetails()", e);
            log.error("addUserDetails() - ", e);
        } catch (Exception e) {
            Log.e(TAG, "addUserDetails()", e);
            log.error("addUserDetails() - ", e);
        }

        pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_Gender)
                + " : " + gender);

        // A null name still prints its label followed by an empty value, so the report always has
        // both name lines.
        if (Constants.FIRST_NAME != null) {
            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_FirstName)
                    + " : " + Constants.FIRST_NAME);
        } else {
            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_FirstName)
                    + " : ");
        }

        if (Constants.LAST_NAME != null) {
            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_LastName)
                    + " : " + Constants.LAST_NAME);
        } else {
            pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_LastName)
                    + " : ");
        }

        pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_Birthday)
                + " : " + (tempData != null ? dateFormat.format(tempData) : ""));

        // Only the exact value "Imperial" selects feet and inches, e.g. 5 and 11 print as 5' 11'';
        // any other value prints centimetres.
        if (Constants.METRIC_FORMAT.equals("Imperial")) {
            pdfDocument.addParagraph(getResources().getString(R.string.PersonalInfo_Lbl_Height)
                    + " : " + Constants.HeightFeet + "' " + Constants.HeightInch + "''");
        } else {
            pdfDocument.addParagraph(getResources().getString(R.string.PersonalInfo_Lbl_Height)
                    + " : " + Constants.HeightCM + " cm");
        }
    }

    /**
     * The section header is always written, while the table appears only when the helper returns a
     * non-empty list.
     */
    private void addScaleDetailsNew() {

        pdfDocument.addEmptyLine(2);

        pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_ScaleHeader),
                getResources().getInteger(R.integer.pdf_title_textSize),
                pdfDocument.getTypefaceParagraphTextBold());

        if (mMoreDataHelper != null) {
            ArrayList<ScaleMeasurement> listScaleMeasurement = mMoreDataHelper.getScaleMeasurementList();

            if (listScaleMeasurement != null && listScaleMeasurement.size() > 0) {
                // Eight relative widths, one per column, in the order of the header cells below.
                float[] cellWidth = new float[]{2.45f, 2.05f, 1.35f, 1.6f, 3.0f, 3.25f, 3.1f, 3.3f};

                // One extra row because row 0 holds the headers and measurements fill rows 1
                // through size.
                PDFTableRow[] tableRow = new PDFTableRow[listScaleMeasurement.size() + 1];

                PDFTableColumn[] tableColumn = new PDFTableColumn[8];
                tableColumn[0] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Date), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[1] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Time), Paint.Align.LEFT, typefaceFreeSansBold);
                // Kilograms only when METRIC_FORMAT is exactly "Metric"; any other value, not only
                // "Imperial", switches weight and bone mass to pounds.
                tableColumn[2] = new PDFTableColumn(getResources().getString(Constants.METRIC_FORMAT.equals("Metric") ? R.string.Unit_Kg : R.string.Unit_lb), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[3] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Scale_BMI), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[4] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Scale_BF), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[5] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Scale_Water), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[6] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Scale_Muscle), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[7] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Scale_Bonemass), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableRow[0] = new PDFTableRow(tableColumn);

                // The counter is incremented before each assignment, so the first measurement
                // lands in row 1 and the header in row 0 is never overwritten.
                int i = 0;
                for (ScaleMeasurement scaleMeasurement : listScaleMeasurement) {
                    i++;
                    tableColumn = new PDFTableColumn[8];
                    // Flag 1 turns the stored date into the display date format, while flag 0
                    // turns the stored date-time into a clock time.
                    tableColumn[0] = new PDFTableColumn(getDateTime(scaleMeasurement.getMeasurementDate(), 1), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[1] = new PDFTableColumn(getDateTime(scaleMeasurement.getMeasurementTime(), 0), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[2] = new PDFTableColumn(Constants.METRIC_FORMAT.equals("Metric") ?
                            decimalFormat.format(scaleMeasurement.getWeightKg()) :
                            decimalFormat.format(scaleMeasurement.getWeightPound()), Paint.Align.RIGHT, typefaceFreeSans);
                    // BMI uses the app language locale and the pattern "% ,.1f", so a positive
                    // value gets a leading space, digit grouping and one decimal, e.g. 23.46
                    // becomes " 23.5" in an English locale.
                    tableColumn[3] = new PDFTableColumn(String.format(Utilities.getLocale(Constants.LANGUAGE), "% ,.1f", scaleMeasurement.getBMI()), Paint.Align.RIGHT, typefaceFreeSans);
                    // Body fat, water and muscle use decimalFormat, so they follow the default
                    // locale rather than the app language.
                    tableColumn[4] = new PDFTableColumn(decimalFormat.format(scaleMeasurement.getBodyFatPct()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableColumn[5] = new PDFTableColumn(decimalFormat.format(scaleMeasurement.getWaterPct()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableColumn[6] = new PDFTableColumn(decimalFormat.format(scaleMeasurement.getMusclePct()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableColumn[7] = new PDFTableColumn(Constants.METRIC_FORMAT.equals("Metric") ?
                            decimalFormat.format(scaleMeasurement.getBoneMassKg()) : decimalFormat.format(scaleMeasurement.getBoneMassPound()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableRow[i] = new PDFTableRow(tableColumn);
                }
                pdfDocument.createTable(cellWidth, tableRow);
            }
        }
    }

    /**
     * Writes the blood pressure table with date, time, systolic, diastolic, pulse, MAD and a heart
     * rhythm icon column, followed by the MAD note.
     */
    private void addBloodPressureDetailsNew() {

        pdfDocument.addEmptyLine(2);

        pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_BPHeader),
                getResources().getInteger(R.integer.pdf_title_textSize),
                pdfDocument.getTypefaceParagraphTextBold());

        if (mMoreDataHelper != null) {
            ArrayList<BPMeasurements> listBloodPressureMeasurement = mMoreDataHelper.getBloodPressureMeasurementList();

            if (listBloodPressureMeasurement != null && listBloodPressureMeasurement.size() > 0) {

                // Seven relative widths; the heart rhythm column gets the widest share.
                float[] cellWidth = new float[]{2.3f, 1.95f, 1.15f, 1.15f, 2.3f, 2.5f, 5f};

                // Header in row 0 plus one row for each measurement.
                PDFTableRow[] tableRow = new PDFTableRow[listBloodPressureMeasurement.size() + 1];

                PDFTableColumn[] tableColumn = new PDFTableColumn[7];
                tableColumn[0] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Date), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[1] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Time), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[2] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_BPSystolic), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[3] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_BPDiastolic), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[4] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_BPPulse), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[5] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_BPMAD), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[6] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_BPHeartRhythm), Paint.Align.CENTER, typefaceFreeSansBold);
                tableRow[0] = new PDFTableRow(tableColumn);

                int i = 0;
                // Rows keep the order in which getBloodPressureMeasurementList returns the
                // measurements.
                for (BPMeasurements bloodPressureMeasurement : listBloodPressureMeasurement) {
                    i++;
                    tableColumn = new PDFTableColumn[7];
                    tableColumn[0] = new PDFTableColumn(getDateTime(bloodPressureMeasurement.getMeasurementDate(), 1), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[1] = new PDFTableColumn(getDateTime(bloodPressureMeasurement.getMeasurementTime(), 0), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[2] = new PDFTableColumn(String.valueOf(bloodPressureMeasurement.getSystolic()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableColumn[3] = new PDFTableColumn(String.valueOf(bloodPressureMeasurement.getDiastolic()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableColumn[4] = new PDFTableColumn(String.valueOf(bloodPressureMeasurement.getPulse()), Paint.Align.RIGHT, typefaceFreeSans);
                    tableColumn[5] = new PDFTableColumn(String.valueOf(bloodPressureMeasurement.getMAD()), Paint.Align.RIGHT, typefaceFreeSans);

                    // The heart rhythm string must parse as an integer; a non-numeric or null
                    // value throws, which aborts the whole export in createPDF. Value 1 shows the
                    // drawable, any other value leaves the cell without an image.
                    tableColumn[6] = new PDFTableColumn(
                            Integer.parseInt(bloodPressureMeasurement.getHeartRhythm()) == 1 ? getResources().
                                    getDrawable(R.drawable.heart_rhythm_disorder_black) : null, 21, 14, Paint.Align.CENTER);
                    tableRow[i] = new PDFTableRow(tableColumn);
                }

                pdfDocument.createTable(cellWidth, tableRow);

                // The explanatory MAD paragraph is written only when the table itself was drawn.
                pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_MAD_String),
                        getResources().getInteger(R.integer.pdf_title_textSize),
                        pdfDocument.getTypefaceParagraphTextBold());
            }
        }
    }

    /**
     * Writes the activity table with date, steps, distance, duration and percentage of the daily
     * goal.
     */
    private void addActivitySensorDetailsNew() {

        pdfDocument.addEmptyLine(2);

        pdfDocument.addParagraph(getResources().getString(R.string.Btn_Activity),
                getResources().getInteger(R.integer.pdf_title_textSize),
                pdfDocument.getTypefaceParagraphTextBold());

        if (mActivitySensorDataHelper != null) {
            ArrayList<ASMeasurement> listActivityMeasurement = mActivitySensorDataHelper
                    .selectAllASMeasurementsByUserId(Constants.USER_ID);

            if (listActivityMeasurement != null && listActivityMeasurement.size() > 0) {

                int goalValue = 0;
                // Five equal relative widths.
                float[] cellWidth = new float[]{3f, 3f, 3f, 3f, 3f};

                // The unit label goes into the distance header; km only for exactly "Metric",
                // otherwise mile.
                String km = Constants.METRIC_FORMAT.equals("Metric") ? getResources().getString(R.string.lbl_Route_km) :
                        getResources().getString(R.string.lbl_Route_mile);

                PDFTableRow[] tableRow = new PDFTableRow[listActivityMeasurement.size() + 1];

                PDFTableColumn[] tableColumn = new PDFTableColumn[5];
                tableColumn[0] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Date), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[1] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_TotalStep), Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[2] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_TotalDistance) + " (" + km + ")", Paint.Align.RIGHT, typefaceFreeSansBold);
                tableColumn[3] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Duration), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[4] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Achieved), Paint.Align.CENTER, typefaceFreeSansBold);
                tableRow[0] = new PDFTableRow(tableColumn);

                int percentageAchieved = 0;

                String strPercentage;

                int i = 0;
                for (ASMeasurement activityMeasurement : listActivityMeasurement) {
                    // The goal unit decides which goal is used, steps or calories.
                    if (activityMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                        goalValue = activityMeasurement.getGoal();
                        // A zero or negative goal gives 0 % instead of dividing by zero.
                        if (goalValue > 0) {
                            // Integer division truncates, e.g. 7,550 steps against a goal of
                            // 10,000 gives 75; results above 100 are printed as they are.
                            percentageAchieved = (activityMeasurement.getTotalSteps() * 100) / goalValue;
                        } else {
                            percentageAchieved = 0;
                        }

                    } else {
                        goalValue = activityMeasurement.getCalorieGoal();
                        if (goalValue > 0) {
                            // The consumption is scaled by 100 and by 1000 before dividing by the
                            // calorie goal and truncating, e.g. 0.5 against a goal of 1000 gives
                            // 50.
                            percentageAchieved = (int) ((activityMeasurement.getDailyCalConsumption() * 100.0 * 1000.0) / goalValue);
                        } else {
                            percentageAchieved = 0;
                        }
                    }

                    // Single-digit values get a leading zero, so 0 prints "00 %", 7 prints "07 %"
                    // and 75 prints "75 %".
                    if (percentageAchieved == 0) {
                        strPercentage = "00 %";
                    } else if (percentageAchieved < 10) {
                        strPercentage = "0" + percentageAchieved + " %";
                    } else {
                        strPercentage = percentageAchieved + " %";
                    }

                    i++;
                    tableColumn = new PDFTableColumn[5];
                    tableColumn[0] = new PDFTableColumn(getDateTime(activityMeasurement.getMeasurementDate(), 1), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[1] = new PDFTableColumn(String.valueOf(activityMeasurement.getTotalSteps()), Paint.Align.RIGHT, typefaceFreeSans);

                    tableColumn[2] = new PDFTableColumn(String.format(Utilities.getLocale(Constants.LANGUAGE), "%,.2f", Constants.METRIC_FORMAT.equals("Metric") ?
                            activityMeasurement.getTotalDistanceKm() : activityMeasurement.getTotalDistanceMiles()), Paint.Align.RIGHT, typefaceFreeSans);

                    // The total duration is integer-divided by 60 before being passed to
                    // convertMinutesIntoTime, e.g. 3725 becomes 62. The round trip through String
                    // turns the quotient into an int and throws NumberFormatException if the
                    // quotient does not fit.
                    String duration = Utilities.convertMinutesIntoTime(Integer.parseInt(String.valueOf(activityMeasurement.getTotalDuration() / 60)), true);
                    tableColumn[3] = new PDFTableColumn(duration, Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[4] = new PDFTableColumn(strPercentage, Paint.Align.CENTER, typefaceFreeSans);
                    tableRow[i] = new PDFTableRow(tableColumn);
                }
                pdfDocument.createTable(cellWidth, tableRow);
            }
        }
    }

    /**
     * Writes the sleep table with date, total, deep, light and awake times and the percentage of
     * the sleep goal.
     */
    private void addSleepMasterDetailsNew() {

        pdfDocument.addEmptyLine(2);
        pdfDocument.addParagraph(getResources().getString(R.string.DataExport_PDF_SleepHeader),
                getResources().getInteger(R.integer.pdf_title_textSize),
                pdfDocument.getTypefaceParagraphTextBold());

        if (mSleepDataHelper != null) {
            ArrayList<SleepMeasurements> listSleepMeasurements = mSleepDataHelper.selectSleepMeasurementsByUserId(Constants.USER_ID);

            if (listSleepMeasurements != null && listSleepMeasurements.size() > 0) {

                int goalValue = 0;
                // Six equal relative widths.
                float[] cellWidth = new float[]{2f, 2f, 2f, 2f, 2f, 2f};
                PDFTableRow[] tableRow = new PDFTableRow[listSleepMeasurements.size() + 1];

                PDFTableColumn[] tableColumn = new PDFTableColumn[6];
                tableColumn[0] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Date), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[1] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_SleepHeader), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[2] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Deep_Sleep), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[3] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Light_Sleep), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[4] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Awake), Paint.Align.LEFT, typefaceFreeSansBold);
                tableColumn[5] = new PDFTableColumn(getResources().getString(R.string.DataExport_PDF_Achieved), Paint.Align.CENTER, typefaceFreeSansBold);
                tableRow[0] = new PDFTableRow(tableColumn);

                int percentageAchieved = 0;
                String strPercentage;

                int i = 0;
                for (SleepMeasurements sleepMeasurement : listSleepMeasurements) {
                    // A zero goal is treated as 1 to avoid dividing by zero, so the percentage
                    // becomes the total sleep times 100, e.g. 420 gives "42000 %".
                    if (sleepMeasurement.getGoalSleep() == 0) {
                        goalValue = 1;
                    } else {
                        goalValue = sleepMeasurement.getGoalSleep();
                    }

                    // Integer division truncates, e.g. a total of 420 against a goal of 480 gives
                    // 87.
                    percentageAchieved = (sleepMeasurement.getTotalSleep() * 100) / goalValue;
                    // Same zero padding as the activity table: 0 gives "00 %" and 5 gives "05 %".
                    if (percentageAchieved == 0) {
                        strPercentage = "00 %";
                    } else if (percentageAchieved < 10) {
                        strPercentage = "0" + percentageAchieved + " %";
                    } else {
                        strPercentage = percentageAchieved + " %";
                    }
                    i++;

                    tableColumn = new PDFTableColumn[6];
                    tableColumn[0] = new PDFTableColumn(getDateTime(sleepMeasurement.getDate(), 1), Paint.Align.LEFT, typefaceFreeSans);
                    // Each sleep figure is passed to convertMinutesIntoTime with true, the same
                    // call the activity duration uses.
                    tableColumn[1] = new PDFTableColumn(Utilities.convertMinutesIntoTime(sleepMeasurement.getTotalSleep(), true), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[2] = new PDFTableColumn(Utilities.convertMinutesIntoTime(sleepMeasurement.getDeepSleep(), true), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[3] = new PDFTableColumn(Utilities.convertMinutesIntoTime(sleepMeasurement.getLightSleep(), true), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[4] = new PDFTableColumn(Utilities.convertMinutesIntoTime(sleepMeasurement.getAwake(), true), Paint.Align.LEFT, typefaceFreeSans);
                    tableColumn[5] = new PDFTableColumn(strPercentage, Paint.Align.LEFT, typefaceFreeSans);
                    tableRow[i] = new PDFTableRow(tableColumn);
                }

                pdfDocument.createTable(cellWidth, tableRow);
            }
        }
    }

    /**
     * Order matters. The page must exist before any section is added, sections are appended top to
     * bottom in this sequence, and finishAllPageWork must run before the file is taken for
     * mailing. Any exception skips all later steps, no mail is sent and the user is told the export
     * failed.
     */
    private void createPDF() {
        // This runs inside ExportTask.doInBackground, so every step, including starting the mail
        // chooser, happens off the main thread.
        try {
            createPDFDocument();

            addUserDetailsNew();
            addScaleDetailsNew();
            addBloodPressureDetailsNew();
            addActivitySensorDetailsNew();
            addSleepMasterDetailsNew();

            pdfDocument.finishAllPageWork();

            sendEmail(pdfDocument.getPdfFile());

        } catch (Exception e) {
            // showError touches the UI, so it is posted to the main thread rather than called from
            // the background thread.
            Log.d("Anselm", e.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(getResources().getString(R.string.ServerRequest_Msg_Failed));
                }
            });
        }
    }

    /**
     * Builds a send intent whose subject comes from the DataExport_Subject template with its
     * [FirstName] and [LastName] placeholders, attaches the PDF through a content URI and shows a
     * chooser.
     */
    private void sendEmail(File pdfDocument) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        // When both names are null, a guest gets "Guest" in place of the name pair, and any other
        // user gets the template unchanged, with the placeholders still in it.
        if ((Constants.FIRST_NAME == null) && (Constants.LAST_NAME == null)) {
            if (Constants.IS_GUEST) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.DataExport_Subject).replace("[FirstName] [LastName]", "Guest"));
            } else {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.DataExport_Subject));
            }
        } else {
            String subject = getResources().getString(R.string.DataExport_Subject);
            String strSubject = "";
            // With both names empty and a guest user, the name pair becomes "Guest". Otherwise
            // each placeholder is replaced separately, so empty or null names leave blanks.
            if ("".equals(Constants.FIRST_NAME) && "".equals(Constants.LAST_NAME) && Constants.IS_GUEST) {
                strSubject = subject.replace("[FirstName] [LastName]", "Guest");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            } else {
                strSubject = subject.replace("[FirstName]", Constants.FIRST_NAME != null ? Constants.FIRST_NAME : "")
                        .replace("[LastName]", Constants.LAST_NAME != null ? Constants.LAST_NAME : "");
            }
            // In the non-null branch, the subject chosen above is set here, so the guest subject
            // is put twice with the same value.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        }

        // Every email carries the same fixed body text.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Sent from my android");
        // The authority must match a FileProvider configured for the app, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this,
                "de.elmetix.healthcoach.fileprovider", pdfDocument);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * With flag 1 the input is parsed as yyyy-MM-dd and reformatted with Constants.DATE_FORMAT.
     * Any other flag parses yyyy-MM-dd HH:mm:ss and prints HH:mm when TIME_FORMAT starts with
     * "24", or hh:mm a otherwise, e.g. 14:05 becomes "14:05" or "02:05 PM". Both patterns use the
     * default locale.
     */
    private String getDateTime(String strDateTime, int dateTimeFlag) {

        try {
            // The shared dateFormat and measureDate fields are overwritten on every call.
            dateFormat = new SimpleDateFormat(dateTimeFlag == 1 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            measureDate = dateFormat.parse(strDateTime);

            dateFormat = new SimpleDateFormat(dateTimeFlag == 1 ? Constants.DATE_FORMAT :
                    (Constants.TIME_FORMAT.startsWith("24") ? "HH:mm" : "hh:mm a"), Locale.getDefault());

            strDateTime = dateFormat.format(measureDate);

        } catch (ParseException e) {
            Log.e(TAG, "getDateTime - dateTimeFlag:" + dateTimeFlag + " error:", e);
            log.error(TAG + " getDateTime - dateTimeFlag:" + dateTimeFlag + " error:" + e.getMessage());
        }
        return strDateTime;
    }

    /**
     * Method to perform clean up tasks when this activity is closed
     */
    @Override
    public void finish() {
        // Only the statistics task is cancelled here; a running ExportTask is not tracked and
        // keeps going.
        checkCloseAsync(pdfExportStatisticsAsync);
        // Sets the shared IS_NEW_TASK flag before the activity closes.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Helpers that are null are recreated here, so the section builders, which skip their
        // tables when a helper is null, have one on the next export.
        if( mMoreDataHelper == null ) {
            mMoreDataHelper = new MoreDataHelper();
        }

        if( mActivitySensorDataHelper == null ) {
            mActivitySensorDataHelper = new ActivitySensorDataHelper(this);
        }

        if( mSleepDataHelper == null ) {
            mSleepDataHelper = new SleepDataHelper(this);
        }
    }

    /**
     * Cancels only a task in RUNNING state, with interruption allowed; pending, finished or null
     * tasks are left alone, and any exception is only logged.
     */
    private void checkCloseAsync(AsyncTask asyncTask) {
        try {
            if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                asyncTask.cancel(true);
            }
        } catch (Exception e) {
            log.error(TAG + " checkCloseAsync - error:" + e.getMessage() + ", " + e.getCause());
        }
    }

    /**
     * Shows the dialog on the main thread, builds and sends the PDF in the background, then
     * dismisses the dialog on the main thread.
     */
    private class ExportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            createPDF();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPreExecute always sets progressDialog before this runs, so it is non-null here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once and reused; it is not cancelable, so the user waits until
            // createPDF returns.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(Export.this);
            }

            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Counts PDF exports per day in a local store, but only while the current time lies within a
     * date window read through AccessToken.
     */
    class PdfExportStatisticsAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Context used both to read the window dates and to open the statistics data helper.
         */
        Context context;

        PdfExportStatisticsAsync(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Index 0 holds the window start and index 1 the window end, both in yyyy-MM-dd
                // HH:mm:ss.
                String[] pdfExportStatisticsDates = new AccessToken().getPdfExportStatisticsDate(context);
                // If either bound is empty nothing is recorded and only an info line is logged.
                if (!TextUtils.isEmpty(pdfExportStatisticsDates[0]) && !TextUtils.isEmpty(pdfExportStatisticsDates[1])) {
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date startDate = simpleDateFormat.parse(pdfExportStatisticsDates[0]);
                    Date endDate = simpleDateFormat.parse(pdfExportStatisticsDates[1]);

                    Date now = new Date();
                    // Both bounds are inclusive: a time exactly at the start or the end still
                    // counts.
                    if (startDate.compareTo(now) <= 0 && endDate.compareTo(now) >= 0) {
                        PdfExportStatisticsDataHelper pdfExportStatisticsDataHelper = new PdfExportStatisticsDataHelper(context);
                        PdfExportStatistics pdfExportStatistics = pdfExportStatisticsDataHelper.getPdfExportStatistics(now);
                        // An existing record for today is updated; otherwise a new record is
                        // inserted for the current user.
                        if (pdfExportStatistics != null) {
                            pdfExportStatisticsDataHelper.updateDayExportCount(pdfExportStatistics, Constants.USER_ID, now);
                        } else {
                            pdfExportStatisticsDataHelper.insertDayExportCount(Constants.USER_ID, now);
                        }
                    } else {
                        log.info(TAG + " PdfExportStatisticsAsync - current date ("
                                    + simpleDateFormat.format(now) + ") pdfExportStatisticsDates not fall ("
                                    + Arrays.toString(pdfExportStatisticsDates) + ")");
                    }
                } else {
                    log.info(TAG + " PdfExportStatisticsAsync - pdfExportStatisticsDates is empty");
                }
            } catch (Exception e) {
                // Any failure, such as an unparsable bound, is only logged; the export itself is
                // not affected and the user sees nothing.
                log.error(TAG + " PdfExportStatisticsAsync - doInBackground error:" + e.getMessage() + ", " + e.getCause());
            }

            return null;
        }
    }
}
