package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(BloodPressureFragmentNew.class);

    private ArrayAdapter<String> spinnerBloodpressureGraphModeAdapter = null;
    private ArrayAdapter<String> spinnerBloodpressureGraphTypeAdapter = null;

    private CenteringTabLayout mTabLayout = null;

    private int currentTab;
    private int lastSelectedTab;

    private ArrayList<BPMeasurements> mBloodPressureMeasurementList;
    private BlutDruckDataHelper mBlutDruckDataHelper;
    private Handler mHandler;

    private boolean isGraphReset;

    private final static String TAG;

    private TextView tvModuleName, tvSys, tvDia,
            tvCurrentPulseText;
    private TextView tvBloodPressureDataListDate, tvBloodPressureDataListSys, tvBloodPressureDataListDia,
            tvBloodPressureDataListPulse;
    private TextView tvBloodPressureDataListDateForStickyHeader,
            tvBloodPressureDataListSysForStickyHeader,
            tvBloodPressureDataListDiaForStickyHeader,
            tvBloodPressureDataListPulseForStickyHeader;

    /**
     * Paging key for the fetch tasks. It carries the ID and time of the last loaded measurement,
     * plus how many rows to load after it.
     */
    private class MeasurementParam {

        private int id;
        private int limit;
        private String measurementTime;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMeasurementTime() {
            return measurementTime;
        }

        public void setMeasurementTime(String measurementTime) {
            this.measurementTime = measurementTime;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }

    private String currentSelectedGraph;
    private String currentGraph;
    private String currentGraphModeText;
    private int currentPosition;
    private int requestFrom;

    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;


    private String getFormattedDate(String fromFormat, final String toFormat, final String dateToConvert) {
        SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(fromFormat, Locale.getDefault());

        String str = "";
        if (dateToConvert != null) {
            if (!dateToConvert.equals("")) {
                if (dateToConvert.length() > 0) {
                    Date date = null;
                    try {
                        date = simpleDateFormatFrom.parse(dateToConvert);

                        SimpleDateFormat simpleDateFormatTo = null;
                        // The output pattern is the day and month part of Constants.DATE_FORMAT.
                        // For "yyyy-MM-dd" it drops the leading "yyyy-" (substring from index 5),
                        // giving "MM-dd". Any other format keeps its first five characters, such
                        // as "dd.MM" out of "dd.MM.yyyy". An unparsable input is logged and
                        // returns "".
                        if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                            simpleDateFormatTo = new SimpleDateFormat(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()), Locale.getDefault());
                        } else {
                            simpleDateFormatTo = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 5), Locale.getDefault());
                        }
                        str = simpleDateFormatTo.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return str;
    }


    private float getMultiplicationFactor() {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The scale is relative to a 320-pixel-wide reference. On a 1080-pixel-wide screen it
        // gives 3.375. This needs an attached activity, and getActivity() is not checked here.
        return (metrics.widthPixels / 320f);
    }



    private void selectTab(int position) {

        GraphDateClass graphDateClass = new GraphDateClass();
        // The mode texts are matched exactly, and "MONTH" is upper case while the others are not.
        // If currentTab is outside the matching list, or no mode matches, the fetch below runs
        // with a GraphDateClass that has no start or end date set.
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
            }
        }
        new FetchCountOfBloodPressureMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        // The reset flag is set before fillData, so the graph redraw can see it.
        isGraphReset = true;

        fillData(currentSelectedGraph);
        // lastSelectedTab stores the requested position, while the date range above comes from
        // currentTab. Callers pass the same value for both.
        lastSelectedTab = position;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutBloodPressureNext:
                onNextClick(true);
                break;
            case R.id.layoutBloodPressurePrevious:
                onPreviousClick(true);
                break;
            case R.id.button_add:
                openDataEditScreen();
                break;
            default:
                break;
        }
    }

    private void onPreviousClick(boolean isNextArrowClicked) {
        if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {

            // The "previous" arrow moves to an older measurement, so the index into the list
            // increases. The list is therefore ordered newest first.
            if (isNextArrowClicked)
                currentPosition++;
            // currentPosition grows towards older entries. Once it runs one past the last loaded
            // entry, the oldest loaded measurement's ID and time become the anchor for fetching
            // the next 10. currentPosition is left past the end until that fetch returns.
            if (currentPosition > mBloodPressureMeasurementList.size() - 1) {
                // Past the loaded entries: load the next page after the oldest one
                MeasurementParam param = new MeasurementParam();
                param.setId(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementID());
                param.setMeasurementTime(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime());
                param.setLimit(10);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchBloodPressureMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();

                if (isNextArrowClicked) {
                    if (mBloodPressureMeasurementList != null) {

                        int dateIndex = 0;
                        if (mBloodPressureMeasurementList.size() > 0) {
                            if (currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {

                                BPMeasurements bpMeasurements = mBloodPressureMeasurementList.get(currentPosition);
                                // These are reference comparisons, so they only match when
                                // currentGraph holds the same interned literal. If no branch
                                // matches, dateIndex stays 0 and the first tab is chosen.
                                if (currentGraph == "Day") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, bpMeasurements.getMeasurementTime());
                                } else if (currentGraph == "Week") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, bpMeasurements.getMeasurementTime());
                                } else if (currentGraph == "MONTH") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, bpMeasurements.getMeasurementTime());
                                } else if (currentGraph == "Year") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, bpMeasurements.getMeasurementTime());
                                }

                                if (dateIndex != currentTab) {
                                    currentTab = dateIndex;

                                    // The tab switch runs 200 ms later on mHandler rather than
                                    // directly. It reads currentTab when it runs, so a later arrow
                                    // click before then decides which tab is selected. getTabAt
                                    // returns null for an index the tab layout does not have.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTabLayout.getTabAt(currentTab).select();
                                            selectTab(currentTab);
                                        }
                                    }, 200);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    private void onNextClick(boolean isNextArrowClicked) {
        // The "next" arrow moves to a newer measurement, which is towards index 0.
        if (isNextArrowClicked)
            currentPosition--;

        // A position of -1 means the user stepped past the newest entry. It is clamped back to 0
        // and nothing is reloaded, so repeated "next" clicks at the newest entry leave the view
        // unchanged.
        if (currentPosition > -1) {
            setInitialData(currentPosition);

            if (isNextArrowClicked) {
                if (mBloodPressureMeasurementList != null) {

                    int dateIndex = 0;
                    if (mBloodPressureMeasurementList.size() > 0) {

                        if (currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {
                            BPMeasurements bpMeasurements = mBloodPressureMeasurementList.get(currentPosition);
                            if (currentGraph == "Day") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, bpMeasurements.getMeasurementTime());
                            } else if (currentGraph == "Week") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, bpMeasurements.getMeasurementTime());
                            } else if (currentGraph == "MONTH") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, bpMeasurements.getMeasurementTime());
                            } else if (currentGraph == "Year") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, bpMeasurements.getMeasurementTime());
                            }

                            if (dateIndex != currentTab) {
                                currentTab = dateIndex;

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        mTabLayout.getTabAt(currentTab).select();
                                        selectTab(currentTab);
                                    }
                                }, 200);
                            }
                        }
                    }

                }
            }
        } else {
            currentPosition = 0;
        }
        enableDisableArrows();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The notification registration is kept only while the fragment is resumed. onResume
        // registers again, so the two calls must stay paired.
        BleApi.getNotificationInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data helper is created lazily once and reused on later resumes. Without an activity,
        // the connection and width updates are skipped, but registration still happens.
        if (getActivity() != null) {
            if (mBlutDruckDataHelper == null) {
                mBlutDruckDataHelper = new BlutDruckDataHelper(getActivity());
            }

            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }

        BleApi.getNotificationInstance().register(this);
    }

    private void updateViewForStickyHeader() {
        // Each label is set only if its view has been found, so this can safely be called before
        // the sticky header is inflated.
        if (getActivity() != null) {

            if (tvBloodPressureDataListDateForStickyHeader != null) {
                tvBloodPressureDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
            }
            if (tvBloodPressureDataListSysForStickyHeader != null) {
                tvBloodPressureDataListSysForStickyHeader.setText(R.string.DataExport_PDF_BPSystolic);
            }
            if (tvBloodPressureDataListDiaForStickyHeader != null) {
                tvBloodPressureDataListDiaForStickyHeader.setText(R.string.DataExport_PDF_BPDiastolic);
            }
            if (tvBloodPressureDataListPulseForStickyHeader != null) {
                tvBloodPressureDataListPulseForStickyHeader.setText(R.string.BPGraph_Type_Pulse);
            }


        }
    }

    private void updateViewForDataList() {
        // Same null-tolerant pattern as the sticky header, applied to the data-list column titles.
        if (getActivity() != null) {

            if (tvBloodPressureDataListDate != null) {
                tvBloodPressureDataListDate.setText(R.string.Datalist_lblDateTime);
            }
            if (tvBloodPressureDataListSys != null) {
                tvBloodPressureDataListSys.setText(R.string.DataExport_PDF_BPSystolic);
            }
            if (tvBloodPressureDataListDia != null) {
                tvBloodPressureDataListDia.setText(R.string.DataExport_PDF_BPDiastolic);
            }
            if (tvBloodPressureDataListPulse != null) {
                tvBloodPressureDataListPulse.setText(R.string.BPGraph_Type_Pulse);
            }


        }
    }

    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();

            // The adapters are refreshed after initializeGraphArray so the spinners show the
            // rebuilt labels. Before the views exist, the adapters are null and nothing is
            // refreshed.
            if (spinnerBloodpressureGraphModeAdapter != null) spinnerBloodpressureGraphModeAdapter.notifyDataSetChanged();
            if (spinnerBloodpressureGraphTypeAdapter != null)   spinnerBloodpressureGraphTypeAdapter.notifyDataSetChanged();

        }
    }

    private void updateViewForOverview() {
        // Only views that already exist get their text reloaded. The rest pick up their text when
        // they are created.
        if (getActivity() != null) {

            if (tvModuleName != null) {
                tvModuleName.setText(R.string.DeviceSelection_Lbl_BP);
            }
            if (tvSys != null) {
                tvSys.setText(R.string.sys);
            }
            if (tvDia != null) {
                tvDia.setText(R.string.dia);
            }
            if (tvCurrentPulseText != null) {
                tvCurrentPulseText.setText(R.string.min);
            }

        }
    }


    /**
     * Returns the timestamp of the last blood pressure measurement, moved to the end of that day
     * (23:59:59), or an empty string if there is none.
     * @return
     */
    private String getLastBPMeasurementTimestamp() {
        String lastBPMeasurementTimestamp = "";
        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {

            if (mBlutDruckDataHelper != null) {
                String storedTimestamp = mBlutDruckDataHelper.getLastBPMeasurementTimestamp();
                // The "" test compares references, so an empty string built at run time gets past
                // it. The parse then fails, and the catch leaves the result as "".
                if (storedTimestamp != null && storedTimestamp != "") {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormatTo.parse(storedTimestamp));
                    // The time is moved to 23:59:59 of the same day, so that a bound ending here
                    // includes every measurement taken on that day.
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    lastBPMeasurementTimestamp = simpleDateFormatTo.format(calendar.getTime());
                }
            }


        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            // getMessage() can be null, and it is passed as the argument, not as the format
            // string.
            log.error(TAG, e.getMessage());
        }
        return lastBPMeasurementTimestamp;
    }


    private int[] bloodPressureWHOColors;
    private int[] bloodPressureWHOImages;

    /***
     * This method returns the appropriate image for the given BP values
     *
     * @param systolic  Systolic value
     * @param diastolic Diastolic value
     * @return Blood Pressure Status as an Image
     */
    public int getImageForStatus(int systolic, int diastolic) {
        // Grades are checked from the highest threshold down, and a reading falls into the worse
        // grade if either value crosses its limit. For example, 125/95 passes "< 180 && < 110" and
        // "< 160 && < 100" but fails "diastolic < 90", so it returns index 3, not 1. The indexes
        // 0..5 must line up with the order filled in initializeStatusColors.
        if ((systolic < 180) && (diastolic < 110)) {
            if ((systolic < 160) && (diastolic < 100)) {
                if ((systolic < 140) && (diastolic < 90)) {
                    if ((systolic < 130) && (diastolic < 85)) {
                        if ((systolic < 120) && (diastolic < 80)) {
                            return bloodPressureWHOImages[0];
                        } else {
                            return bloodPressureWHOImages[1];
                        }
                    } else {
                        return bloodPressureWHOImages[2];
                    }
                } else {
                    return bloodPressureWHOImages[3];
                }
            } else {
                return bloodPressureWHOImages[4];
            }
        } else {
            return bloodPressureWHOImages[5];
        }
    }

    /***
     * This method returns the appropriate color for the given BP values
     *
     * @param systolic  Systolic value
     * @param diastolic Diastolic value
     * @return Blood Pressure Status as color
     */
    public int getColorForStatus(int systolic, int diastolic) {
        // Same threshold ladder as getImageForStatus. If a limit changes here, change it there
        // too, or the color and the image of one reading will disagree.
        if ((systolic < 180) && (diastolic < 110)) {
            if ((systolic < 160) && (diastolic < 100)) {
                if ((systolic < 140) && (diastolic < 90)) {
                    if ((systolic < 130) && (diastolic < 85)) {
                        if ((systolic < 120) && (diastolic < 80)) {
                            return bloodPressureWHOColors[0];
                        } else {
                            return bloodPressureWHOColors[1];
                        }
                    } else {
                        return bloodPressureWHOColors[2];
                    }
                } else {
                    return bloodPressureWHOColors[3];
                }
            } else {
                return bloodPressureWHOColors[4];
            }
        } else {
            return bloodPressureWHOColors[5];
        }
    }

    /**
     * This writes into the arrays but never creates them, so bloodPressureWHOColors and
     * bloodPressureWHOImages must already hold at least six slots when this runs. Slots 0..2 all
     * share the green indicator image, so the image only tells optimal, normal and high-normal
     * apart from the higher grades, while the colors tell all six apart.
     */
    private void initializeStatusColors() {
        bloodPressureWHOColors[0] = R.color.overview_bp_who_grade_optimal;
        bloodPressureWHOColors[1] = R.color.overview_bp_who_grade_normal;
        bloodPressureWHOColors[2] = R.color.overview_bp_who_grade_high_normal;
        bloodPressureWHOColors[3] = R.color.overview_bp_who_grade_mild_hypertension;
        bloodPressureWHOColors[4] = R.color.overview_bp_who_grade_moderate_hypertension;
        bloodPressureWHOColors[5] = R.color.overview_bp_who_grade_severe_hypertension;

        bloodPressureWHOImages[0] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[1] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[2] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[3] = R.drawable.bp_indicator_yellow;
        bloodPressureWHOImages[4] = R.drawable.bp_indicator_orange;
        bloodPressureWHOImages[5] = R.drawable.bp_indicator_red;

    }


}
