package com.cydezo.healthcoach.overview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

import de.elmetix.healthcoach.R;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener
{

    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private String currentSelectedGraph;
    private String currentGraphModeText;
    private String currentGraph;
    private int currentGraphMode;
    private int lastSelectedTab;
    private int currentTab;


    private SharedPreferences sharedPreferences;
    private boolean isGraphReset;
    private static final String TAG;


    private boolean isNotificationReceived = false;


    /*Holds the layout which shows the connection status of the scale*/
    private RelativeLayout connectionStatusLayoutWeight;

    private TextView tvLastConnectedDeviceText;
    private TextView tvLastConnectedDeviceTimestamp;
    private ImageView imgConnectionIndicatorDevice;

    private final Logger log = LoggerFactory.getLogger(com.cydezo.healthcoach.overview.WeightFragmentNew.class);

    /**
     * The main renderer for the main dataset.
     */
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * The most recently added series.
     */
    private TimeSeries mCurrentSeries;


    /**
     * Adds the values of the list to the current series and sets the labels
     * and the range of the X axis on the graph.
     *
     * @param graphDataList list used to show the data on the graph
     * @param selectedGraph graph type the values are added for
     */


    public void setXAxisLabels(ArrayList<GraphData> graphDataList, String selectedGraph) {
        mRenderer.clearXTextLabels();
        int itemPosition = graphDataList.size() - 1;
        Date startDate = null;
        Date endDate = null;
        int count = 1;
        // Walks the list from the last element to the first. The first visited item becomes
        // startDate and every later one overwrites endDate, so endDate ends as the date of element
        // 0.
        for (int i = itemPosition; i >= 0; i--) {

            Date dateItem = null;
            GraphData graphData = (GraphData) graphDataList.get(i);
            try {
                // Day, Week and MONTH share one branch and Year has its own, but both pick the x
                // value from currentGraphMode. Any other graph name adds no point at all and
                // leaves dateItem null.
                if (!selectedGraph.equals("Day") &&
                        !selectedGraph.equals("Week") &&
                        !selectedGraph.equals("MONTH")) {
                    if (selectedGraph.equals("Year")) {

                        // Mode 2 plots one point per month at the first of that month, parsed from
                        // "MM-yyyy", for example "03-2020" becomes 1 March 2020. Mode 3 plots one
                        // point per year at the first date returned for that year. Any other mode
                        // parses the full "yyyy-MM-dd" date. In the Year branch, mode -1 is
                        // treated like mode 2.
                        if (currentGraphMode == 2
                                || currentGraphMode == -1) {
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "MM-yyyy", Locale.getDefault());
                            dateItem = sdf.parse(graphData.getMonth() + "-"
                                    + graphData.getYear());
                            mCurrentSeries.add(dateItem, graphData.getValue());

                        } else if (currentGraphMode == 3) {
                            List<Date> dateList = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                            mCurrentSeries.add(dateList.get(0), graphData.getValue());
                            dateItem = dateList.get(0);

                        } else {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date dateObj;
                            dateObj = df.parse(graphData.getDate());
                            dateItem = dateObj;
                            mCurrentSeries.add(dateItem, graphData.getValue());

                        }

                    }
                } else {
                    if (currentGraphMode == 2) {

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "MM-yyyy", Locale.getDefault());
                        dateItem = sdf.parse(graphData.getMonth()
                                + "-"
                                + graphData.getYear());
                        mCurrentSeries.add(dateItem, graphData.getValue());
                    } else if (currentGraphMode == 3) {
                        List<Date> dateList = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        mCurrentSeries.add(dateList.get(0), graphData.getValue());
                        dateItem = dateList.get(0);
                    } else {

                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date dateObj;
                        dateObj = df.parse(graphData.getDate());
                        dateItem = dateObj;
                        mCurrentSeries.add(dateItem, graphData.getValue());
                    }

                }
                // count starts at 1 and is incremented even when parsing throws, so a failed first
                // item leaves startDate null rather than moving the start to the next item.
                if (count == 1) {
                    startDate = dateItem;
                } else {
                    endDate = dateItem;
                }
            } catch (Exception ex) {
                Log.e(TAG, "setXAxisLabels()", ex);
                log.error("setXAxisLabels() - ", ex);
            }
            count++;
        }

        // With exactly one item the loop only sets startDate, so endDate is copied from it to give
        // a one-point range.
        if (itemPosition == 0) {
            endDate = startDate;
        }

        long ticks;
        // Tick spacing in ms follows the mode: 2 gives 31 days, 1 gives 7 days, 3 gives 31×12
        // days, and anything else gives one day (86400000 ms).
        if (currentGraphMode == 2) {
            ticks = 86400000L * 31;
        } else if (currentGraphMode == 1) {
            ticks = 86400000L * 7;
        } else if (currentGraphMode == 3) {
            ticks = 86400000L * 31 * 12;
        } else {
            ticks = 86400000L;
        }

        if (currentGraph.equals("Day")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Labels and axis range are rebuilt only once after each reset, because the flag is
            // cleared at once. Later calls in the same view only add series points.
            if (isGraphReset) {
                isGraphReset = false;
                Date date = null;
                try {
                    // Formatting and reparsing with "yyyy-MM-dd" drops the time of day, so date is
                    // midnight of the newest point's day. endDate is null when the list is empty
                    // or its last parse failed, and date then stays null.
                    date = simpleDateFormat.parse(simpleDateFormat.format(endDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived) {
                    // Day view shows one day centred on the parsed midnight: 4.32E07 ms is 12
                    // hours, so the axis spans midnight minus 12 h to midnight plus 12 h. A
                    // pending notification keeps the current axis range instead.
                    mRenderer.setXAxisMin(date.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(date.getTime() + 4.32E07);
                }

                List<Long> dateList = GraphUtilities.generateDateLables(startDate, date, 86400000L, ticks);
                String dateFormat;
                // Labels keep only the day and month part of the configured format: "yyyy-MM-dd"
                // becomes "MM-dd", otherwise the first five characters are used. Any remaining
                // "yyyy" is shortened to "yy".
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    dateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }
                SimpleDateFormat labelFormat = new SimpleDateFormat(dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (long dateLabel : dateList) {
                    mRenderer.addXTextLabel(dateLabel, labelFormat.format(new Date(dateLabel)));
                }
            }
        } else if (currentGraph.equals("Week")) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDateInWeek = null;
                Date endDateInWeek = null;
                List<Long> dateList = new ArrayList<>();


                try {
                    // Week range comes from the current tab's entry, so currentTab must be a valid
                    // index into graphDateClassesForWeek. If parsing fails, the dates stay null
                    // and setXAxisMin further down throws.
                    startDateInWeek = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDateInWeek = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                    dateList.addAll(GraphUtilities.generateDateLables(startDateInWeek, endDateInWeek, 86400000L * 7, ticks));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    dateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }
                SimpleDateFormat labelFormat = new SimpleDateFormat(dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                // on small screens only every second label gets a text
                if (Constants.multiplicationFactor == 1.0) {
                    for (int i = 0; i < dateList.size(); i++) {
                        if (i % 2 == 0)
                            mRenderer.addXTextLabel(dateList.get(i), labelFormat.format(new Date(dateList.get(i))));
                        else
                            mRenderer.addXTextLabel(dateList.get(i), "");
                    }
                } else {

                    for (long dateLabel : dateList) {

                        Log.d("Week Labels", dateLabel + " " + labelFormat.format(new Date(dateLabel)));
                        mRenderer.addXTextLabel(dateLabel, labelFormat.format(new Date(dateLabel)));
                    }
                }

                // Half a day (43200000 ms) of padding on each side keeps the first and last day's
                // points off the axis edges.
                mRenderer.setXAxisMin(startDateInWeek.getTime() - 43200000L);
                mRenderer.setXAxisMax(endDateInWeek.getTime() +
                        43200000L);

            }
        } else if (currentGraph.equals("MONTH")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDateInWeek = null;
                Date endDateInWeek = null;
                Calendar calendar = Calendar.getInstance();
                List<Long> dateList = new ArrayList<Long>();

                try {
                    startDateInWeek = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDateInWeek = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    // the range starts one month length before the end date
                    calendar.setTime(startDateInWeek);
                    int lastDateOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(endDateInWeek);
                    calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) - lastDateOfMonth + 1));
                    startDateInWeek = calendar.getTime();

                    dateList.addAll(GraphUtilities.generateDateLables(startDateInWeek, endDateInWeek, 86400000L * 31, ticks));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    dateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }
                SimpleDateFormat labelFormat = new SimpleDateFormat(dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                // Only every sixth daily label gets text, so a month shows about five or six
                // dates.
                for (int i = 0; i < dateList.size(); i++) {
                    if (i % 6 == 0)
                        mRenderer.addXTextLabel(dateList.get(i), labelFormat.format(new Date(dateList.get(i))));
                    else
                        mRenderer.addXTextLabel(dateList.get(i), "");
                }
                // Three days of padding on each side of the month range.
                mRenderer.setXAxisMin(startDateInWeek.getTime() - 86400000L * 3);
                mRenderer.setXAxisMax(endDateInWeek.getTime() + 86400000L * 3);

            }
        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startYearDate = null;
                Date endYearDate = null;

                List<Long> dateList = new ArrayList<Long>();
                Calendar calendar = Calendar.getInstance();


                try {
                    startYearDate = simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    // Moves the year's end back to the first of its month so that it lines up with
                    // the monthly ticks.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endYearDate = calendar.getTime();

                    dateList.addAll(GraphUtilities.generateDateLables(startYearDate, endYearDate, 86400000L * 31, ticks));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                SimpleDateFormat labelFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());

                for (int i = 0; i < dateList.size(); i++) {
                    if (i % 2 == 0)
                        mRenderer.addXTextLabel(dateList.get(i), labelFormat.format(new Date(dateList.get(i))));
                    else
                        mRenderer.addXTextLabel(dateList.get(i), "");
                }
                // One month (31 days) of padding on each side of the year range.
                mRenderer.setXAxisMin(startYearDate.getTime() - 86400000L * 31);
                mRenderer.setXAxisMax(endYearDate.getTime() + 86400000L * 31);
            }
        }


        // Zero automatic labels, so only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * Sets the values of the Y-Axis on the graph.
     *
     * @param mList list used to show the data on the graph
     */

    public void setYAxisLabels(ArrayList<GraphData> mList, String currentGraph) {
        // An empty list leaves the Y range and the old Y labels unchanged, but the automatic
        // labels are still turned off below.
        if (mList.size() > 0) {
            List<Double> yValuesList = new ArrayList<Double>();
            for (GraphData item : mList) {
                yValuesList.add(item.getValue());
            }

            double[] minmax = MathHelper.minmax(yValuesList);
            // Data bounds are cut to int before the axis values are computed. The axis is drawn
            // one interval beyond the data on each side.
            double[] yaxisvalues = GraphUtilities.getYAxisMaxAndMinValues((int) minmax[0], (int) minmax[1]);

            double minimum = yaxisvalues[0];
            double maximum = yaxisvalues[1];
            double intervalValue = yaxisvalues[2];


            mRenderer.setYAxisMin((int) minmax[0] - intervalValue);
            mRenderer.setYAxisMax((int) minmax[1] + intervalValue);

            // The label count is (maximum - minimum) / interval. For example, 60 to 100 with an
            // interval of 5 asks for 8 labels.
            List<Double> axislables = MathHelper.getLabels(minimum, maximum, (int) (((maximum - minimum) / intervalValue)));

            List<Double> axisLable;
            // Eleven or more labels are thinned out by removing the odd ones to prevent crowding.
            if (axislables.size() >= 11) {
                axisLable = GraphUtilities.removeOddLabels(axislables);
            } else {
                axisLable = axislables;
            }
            mRenderer.clearYTextLabels();

            for (Double values : axisLable) {
                // Trailing spaces add a gap between the label text and the axis.
                mRenderer.addYTextLabel(values, (Math.round(values)) + "     ");
            }

        }
        mRenderer.setYLabels(0);
    }

    /**
     * This method fetches the multiplication factor of screen width to show
     * graph proportional to screen size
     *
     * @return screen width divided by 320
     */
    private float getMultiplicationFactor() {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(localDisplayMetrics);
        // Example: a 720-pixel-wide screen gives 720 / 320 = 2.25.
        return localDisplayMetrics.widthPixels / 320.0F;
    }

    /**
     * This method is called on selection of a tab. It fetches the record count
     * for the date range of the current tab and redraws the graph.
     *
     * @param tabNumber tab number
     */
    private void selectTab(int tabNumber) {


        // If the mode name matches none of the four, or the list is null or shorter than
        // currentTab, the task is started with empty start and end dates.
        GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null) {
                if (graphDateClassesForDay.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
                }
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null) {
                if (graphDateClassesForWeek.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
                }
            }
        } else if (currentGraphModeText.equals("MONTH")) {

            if (graphDateClassesForMonth != null) {
                if (graphDateClassesForMonth.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
                }
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null) {
                if (graphDateClassesForYear.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
                }
            }
        }

        // The count task runs on the shared thread pool, at the same time as the redraw below.
        new FetchCountOfWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        lastSelectedTab = tabNumber;
        // The reset flag must be set before fillData so that setXAxisLabels rebuilds the labels
        // and range for the new tab.
        isGraphReset = true;
        fillData((currentSelectedGraph));
    }


    /**
     * This method will set the visiblity for connection status icons.
     * Green icon for connection sucessfull. Red icon if connection not sucessfull
     */
    private void setConnectionStatus() {
        // show the connection status only if a scale was connected before
        if (connectionStatusLayoutWeight != null) {
            if (showSelectedScaleDevices()) {
                connectionStatusLayoutWeight.setVisibility(View.VISIBLE);
                log.debug(TAG + " : setConnectionStatus ConnectionStatus : " + sharedPreferences.getBoolean("ConnectionStatus", false));
                if (sharedPreferences.getBoolean("ConnectionStatus", false)) {
                    // UI updates are posted with runOnUiThread, so this may be called off the main
                    // thread while the fragment is still attached.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                            tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                            imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String lastConnectedDate = "";
                            tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                            // A missing timestamp defaults to 0, which is the epoch.
                            Date date = new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0));
                            lastConnectedDate = Utilities.getFormattedConnectionStatusTime(date);
                            tvLastConnectedDeviceTimestamp.setText(" " + lastConnectedDate);
                            imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                        }
                    });

                }
            } else {
                connectionStatusLayoutWeight.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * This method will check the status of selected devices. If devices already selected it will show status
     * else will not show
     *
     * @return true if the name and the address of the last connected scale are stored
     */
    private boolean showSelectedScaleDevices() {
        boolean toShow = false;
        try {
            // This call to sharedPreferences runs before the null check on the next line. If
            // sharedPreferences is null, the exception is caught and the method returns false.
            log.debug(TAG + " : LastConnectedScaleName : " + sharedPreferences.getString("LastConnectedScaleName", null));
            if (sharedPreferences != null && sharedPreferences.getString("LastConnectedScaleName", null) != null && sharedPreferences.getString("LastConnectedScaleMac", null) != null) {
                toShow = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "showSelectedDevices : " + e);
        }
        return toShow;

    }

    /**
     * This method lets to set the width for Last Connected Device TextView dynamically based on the width of its text.
     *
     */
    private void setLastConnectedDeviceTextViewWidth() {

        int widthToDivide;
        // The text width limit is 190 units on the baseline screen and 225 units otherwise, and
        // both are scaled by the multiplication factor.
        if (Constants.multiplicationFactor == 1) {
            widthToDivide = 190;
        } else {
            widthToDivide = 225;
        }
        double textBoxWidth = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());

        // The text view takes the measured text width, capped at the limit, so long scale names
        // get clipped to the cap.
        if ((textBoxWidth * Constants.multiplicationFactor) >
                ((double) widthToDivide * Constants.multiplicationFactor)) {
            tvLastConnectedDeviceText.setWidth((int) ((double) widthToDivide * Constants.multiplicationFactor));
        } else {
            tvLastConnectedDeviceText.setWidth((int) (textBoxWidth * Constants.multiplicationFactor));
        }

    }

    /**
     * This method lauches screen for editing weight data
     */
    private void openDataEditScreen() {
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();
        Intent i = new Intent(getActivity(), WeightUpdateData.class);

        i.putExtra("isUpdatedRecord", false);
        i.putExtra("orientation", 0);
        // Request code 1001 identifies this edit screen's result in onActivityResult.
        getActivity().startActivityForResult(i, 1001);

    }


}
