package com.cydezo.healthcoach.overview;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private final Logger log = LoggerFactory.getLogger(BloodPressureFragmentNew.class);
    private XYMultipleSeriesRenderer mRenderer = null;

    private int fromWhichGraph;
    private int currentGraphMode;
    private boolean isNotificationReceived;
    private int datalistTotalMeasurements;
    private List<BloodPressureItem> mBloodPressureItems;

    /**
     * Fits the Y axis to all systolic, diastolic and pulse values together, so that every series
     * shares one scale. If filteredData is empty, the existing range and labels are kept, and only
     * the automatic label count is cleared.
     */
    public void setYAxisLabels(ArrayList<GraphData> filteredData, String yAxisHeader) {
        int[] max;
        int[] min;

        if (filteredData.size() > 0) {
            List<Double> list = new ArrayList<Double>();
            max = new int[1];
            min = new int[1];

            for (GraphData data : filteredData) {
                list.add(Double.valueOf(data.getSystolic()));
                list.add(Double.valueOf(data.getDiastolic()));
                list.add(Double.valueOf(data.getPulse()));
            }

            // min and max are truncated to int before they are padded and used for labels.
            double[] minmax = MathHelper.minmax(list);
            min[0] = (int) minmax[0];
            max[0] = (int) minmax[1];
            double[] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(min[0], max[0]);
            double yMin = yAxisMaxAndMinValues[0];
            double yMax = yAxisMaxAndMinValues[1];
            double yAxisSpacing = yAxisMaxAndMinValues[2];

            // The range is padded by one label spacing on each side, but the lower bound is
            // floored at 0. For example, with min 40 and spacing 50, the axis starts at 0, not
            // -10.
            mRenderer.setYAxisMin((min[0] - yAxisSpacing) < 0 ? 0 : (min[0] - yAxisSpacing));
            mRenderer.setYAxisMax(max[0] + yAxisSpacing);

            // The label count is the span divided by the spacing, truncated. For yMin 40, yMax 200
            // and spacing 20, that gives 8.
            List<Double> labels = MathHelper.getLabels(yMin, yMax, (int) ((yMax - yMin) / yAxisSpacing));
            // At 11 or more labels, every other one is dropped to avoid crowding.
            if (labels.size() >= 11) {
                labels = GraphUtilities.removeOddLabels(labels);
            }

            mRenderer.clearYTextLabels();
            for (Double d : labels) {
                // Trailing spaces pad each label away from the axis line.
                mRenderer.addYTextLabel(d, Math.round(d) + "    ");
            }
        }
        // Zero automatic labels means that only the text labels added above are drawn.
        mRenderer.setYLabels(0);
    }

    /**
     * Recomputes the visible X range and the X-axis text labels for the current graph mode. Times
     * are epoch milliseconds, and 86400000 is one day. When isNotificationReceived is set, the
     * axis range is left as it is, but date labels are still added. dateList1 must be non-empty,
     * because its first and last entries are read without a size check.
     */
    private void setZoomData(Date date1, Date date2, long timeInterval) {
        List<Long> dateList1 = null;

        Date startDate = null;
        Date endDate = null;

        if (currentGraphMode == 4) {
            // The end is pushed one day past date2 so that the last day's measurements fall inside
            // the range.
            endDate = new Date(date2.getTime() + 86400000L);
            // Half a day before the end
            startDate = new Date(endDate.getTime() - 43200000L);
            dateList1 = GraphUtilities
                    .generateDateLables(date1, endDate,
                            86400000L, timeInterval);
            // Margin of half a day on both sides
            if (isNotificationReceived)
                ;
            else if (mRenderer.getXAxisMin() > endDate.getTime()) {
                mRenderer.setXAxisMin(startDate.getTime()
                        - 43200000d);
                mRenderer.setXAxisMax(endDate.getTime()
                        + 43200000d);
                // If the snapped window starts before the data does, it is anchored to the first
                // label instead. The maximum stays at endDate plus the margin.
                if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                    mRenderer.setXAxisMin(dateList1.get(0)
                            - 43200000d);
                    mRenderer
                            .setXAxisMax(endDate.getTime()
                                    + 43200000d);
                }
            } else {
                // Panning from the current position: first widen the left edge by the margin, then
                // clamp it so it never starts more than half a day before the first label. For
                // example, with a first label at 1000000000, the minimum can go no lower than
                // 956800000.
                mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                        - 43200000d);
                if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                    mRenderer.setXAxisMin(dateList1.get(0)
                            - 43200000d);
                }
                // The maximum is derived from the clamped minimum, so this must follow the clamp
                // above. Here the window is one day wide: half a day plus half a day.
                mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                        + 43200000d
                        + 43200000d);
                // Keeps the right edge within half a day after the last label, even if that
                // shrinks the window below one day.
                if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                    mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1)
                            + 43200000d);
                }
            }

            // Get formatted data
            String dateLabelFormatTemp;
            // The label format is cut down from the app-wide date format. For "yyyy-MM-dd",
            // substring(4) gives "-MM-dd". Any other format keeps only its first six characters,
            // which assumes the day and month come first, for example "dd.MM.".
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(4,
                        Constants.DATE_FORMAT.length());
            else
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(0, 6);
            // This only changes anything if "yyyy" survived the cut above, and it shortens the
            // year to two digits.
            dateLabelFormatTemp = dateLabelFormatTemp.replace("yyyy", "yy");
            java.text.DateFormat format = new SimpleDateFormat(dateLabelFormatTemp,
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }
        } else if (currentGraphMode == 0) {
            // Day mode: fromWhichGraph 1 shows 30 days and fromWhichGraph 4 shows 2 days. For any
            // other value, startDate stays null and is only read inside the 1 or 4 branches below.
            endDate = new Date(date2.getTime() + 86400000L);
            if (fromWhichGraph == 1) {
                startDate = new Date(endDate.getTime()
                        - (30 * 86400000L));
            } else if (fromWhichGraph == 4) {
                startDate = new Date(endDate.getTime()
                        -  ( 2 * 86400000L));
            }
            dateList1 = GraphUtilities
                    .generateDateLables(date1, endDate,
                            86400000L, timeInterval);
            if (isNotificationReceived)
                ;
            else
                // Visible range of 30 days with a margin of half a day
                if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 43200000d);
                        mRenderer.setXAxisMax(endDate.getTime()
                                + 43200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 43200000d);
                        } else
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            // Unlike the other branches, this adjustment moves the minimum, not
                            // the maximum, to the last label minus half a day. It keeps the
                            // maximum at endDate plus half a day.
                            mRenderer.setXAxisMin(dateList1.get(dateList1.size() - 1)
                                    - 43200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 43200000d);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 43200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                        }
                        // The window width is 30 days plus half a day, measured from the clamped
                        // minimum. The right edge is then clamped to the last label plus half a
                        // day.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + (30 * 86400000L)
                                + 43200000d);
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1)
                                    + 43200000d);
                        }
                    }
                }
                else if (fromWhichGraph == 4) {
                    // Visible range of 2 days with a margin of half a day
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 43200000d);
                        mRenderer.setXAxisMax(endDate.getTime()
                                + 43200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 43200000d);
                        }
                    }else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 43200000d);

                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                        }

                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + (2 * 86400000L)
                                + 43200000d);

                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1)
                                    + 43200000d);
                        }
                    }
                }

            // Get formatted data
            String dateLabelFormatTemp;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(4,
                        Constants.DATE_FORMAT.length());
            else
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(0, 6);
            dateLabelFormatTemp = dateLabelFormatTemp.replace("yyyy", "yy");
            java.text.DateFormat format = new SimpleDateFormat(dateLabelFormatTemp,
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }
        } else if (currentGraphMode == 1) {
            // Week mode: endDate is the last day of date2's week plus 7 days, truncated to
            // midnight by round-tripping it through "yyyy-MM-dd". For example, with a week ending
            // on a Saturday, endDate is the following Saturday at 00:00.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            try {

                // Add 1 week
                Calendar c = Calendar.getInstance();
                c.setTime(date2);
                String formattedS = format.format(GraphUtilities
                        .getLastDayOfWeek(c).getTime());
                endDate = format.parse(formattedS);
                endDate = new Date(endDate.getTime()
                        + (7 * 86400000L));


                // fromWhichGraph 0 shows 42 days (6 weeks) and 2 shows 84 days (12 weeks). Any
                // other value leaves startDate null, and c.setTime below needs a Date.
                if (fromWhichGraph == 0) {
                    startDate = new Date(endDate.getTime()
                            - (42 * 86400000L));
                } else if (fromWhichGraph == 2) {
                    startDate = new Date(endDate.getTime()
                            - (84 * 86400000L));
                }

                // startDate is snapped back to the first day of its week, also truncated to
                // midnight.
                c.setTime(startDate);
                startDate = format.parse(format.format(GraphUtilities
                        .getFirstDayOfWeek(c).getTime()));

                // date1 moves to the first day of its week and then one further week earlier. This
                // gives the first label a one-week lead before the data.
                c.setTime(date1);
                long milliSeconds = GraphUtilities.getFirstDayOfWeek(c)
                        .getTimeInMillis();
                milliSeconds = milliSeconds
                        - (86400000L * 7);
                date1 = new Date(milliSeconds);
                date1 = format.parse(format.format(date1));

            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            // Labels are generated with a 31-day step argument and the caller's timeInterval. The
            // exact spacing is decided by GraphUtilities.
            dateList1 = GraphUtilities.generateDateLables(date1, endDate,
                    31 * 86400000L, timeInterval);

            if (isNotificationReceived)
                ;
            else
                // Visible range of 42 days with a margin of three and a half days
                if (fromWhichGraph == 0) {
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        // 302400000 ms is three and a half days, which is half a week of margin on
                        // each side.
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 302400000d);
                        mRenderer
                                .setXAxisMax(endDate.getTime()
                                        + 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 302400000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 302400000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin()
                                        - 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer
                                    .setXAxisMin(dateList1.get(0)
                                            - 302400000d);
                        }
                        // The window is 42 days plus half a week, measured from the clamped
                        // minimum.
                        mRenderer
                                .setXAxisMax(mRenderer.getXAxisMin()
                                        + (42 * 86400000L)
                                        + 302400000d);
                        if (mRenderer.getXAxisMax() > dateList1
                                .get(dateList1.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList1.get(dateList1.size() - 1)
                                            + 302400000d);
                        }
                    }
                } else if (fromWhichGraph == 2) {
                    // Visible range of 84 days with a margin of three and a half days
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 302400000d);
                        mRenderer
                                .setXAxisMax(endDate.getTime()
                                        + 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 302400000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 302400000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin()
                                        - 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer
                                    .setXAxisMin(dateList1.get(0)
                                            - 302400000d);
                        }
                        // The window is 84 days plus half a week, measured from the clamped
                        // minimum.
                        mRenderer
                                .setXAxisMax(mRenderer.getXAxisMin()
                                        + (84 * 86400000L)
                                        + 302400000d);
                        if (mRenderer.getXAxisMax() > dateList1
                                .get(dateList1.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList1.get(dateList1.size() - 1)
                                            + 302400000d);
                        }
                    }
                }

            // Get formatted data
            String dateLabelFormatTemp;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(4,
                        Constants.DATE_FORMAT.length());
            else
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(0, 6);
            dateLabelFormatTemp = dateLabelFormatTemp.replace("yyyy", "yy");
            java.text.DateFormat format1 = new SimpleDateFormat(
                    dateLabelFormatTemp, Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format1.format(i));
            }
        } else if (currentGraphMode == 2) {
            // Get MONTH from dates
            Calendar c = Calendar.getInstance();
            // Month mode: date1 is moved to 1 January of its year. date2 is set to month NOVEMBER,
            // day 31; because Calendar is lenient by default, that day rolls forward into
            // December.
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            c.setTime(date1);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            date1 = c.getTime();
            c.setTime(date2);
            c.set(Calendar.MONTH, Calendar.NOVEMBER);
            c.set(Calendar.DAY_OF_MONTH, 31);
            date2 = c.getTime();

            // endDate lies 31 days beyond date2, so the final month gets its label slot.
            endDate = new Date(date2.getTime()
                    + (31 * 86400000L));

            // fromWhichGraph 3 shows 744 days (24 months of 31 days) and 1 shows 155 days (5
            // months of 31 days). Both are counted back from date2, not from endDate.
            if (fromWhichGraph == 3) {
                startDate = new Date(date2.getTime()
                        - (744 * 86400000L));
            } else if (fromWhichGraph == 1) {
                startDate = new Date(date2.getTime()
                        - (155 * 86400000L));
            }

            // Both the label step and the interval are fixed at 31 days here, so the caller's
            // timeInterval is ignored in this mode.
            dateList1 = GraphUtilities.generateDateLables(date1, endDate,
                    31 * 86400000L,
                    31 * 86400000L);

            if (isNotificationReceived)
                ;
            else
                // Visible range of 744 days with a margin of fifteen and a half days
                if (fromWhichGraph == 3) {
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        // 1339200000 ms is fifteen and a half days, which is half of a 31-day
                        // month.
                        mRenderer.setXAxisMin(startDate.getTime() - 1339200000d);
                        mRenderer.setXAxisMax(endDate.getTime() + 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                            mRenderer.setXAxisMax(endDate.getTime() + 1339200000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin() - 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (744 * 86400000L) + 1339200000d);
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1) + 1339200000d);
                        }
                    }
                } else if (fromWhichGraph == 1) {
                    // Visible range of 155 days with a margin of fifteen and a half days
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime() - 1339200000d);
                        mRenderer.setXAxisMax(endDate.getTime() + 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 1339200000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin() - 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                        }
                        mRenderer
                                .setXAxisMax(mRenderer.getXAxisMin() + (155 * 86400000L) + 1339200000d);
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1) + 1339200000d);
                        }
                    }
                }

            // Get formatted data
            java.text.DateFormat format = new SimpleDateFormat("MMM",
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }

        } else if (currentGraphMode == 3) {

            // Get MONTH from dates
            Calendar c = Calendar.getInstance();
            // Year mode: both dates are moved to 1 January, so labels fall on year starts. endDate
            // is date2 itself, with no extra period added.
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            c.setTime(date1);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            date1 = c.getTime();
            c.setTime(date2);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            date2 = c.getTime();

            endDate = new Date(date2.getTime());
            // 1116 days is three years of 372 days, which is 12 times 31.
            startDate = new Date(date2.getTime() - (1116 * 86400000L));
            // Here the step is 372 days, and currentGraphMode (3) is passed where the other modes
            // pass timeInterval.
            dateList1 = GraphUtilities.generateDateLables(date1, endDate, 372 * 86400000L, currentGraphMode);

            // Visible range of 1116 days with a margin of 186 days
            if (isNotificationReceived)
                ;
            else {
                if (mRenderer.getXAxisMin() > endDate.getTime()) {
                    // 16070400000 ms is 186 days, which is half of a 372-day label year.
                    mRenderer.setXAxisMin(startDate.getTime() - 16070400000d);
                    mRenderer.setXAxisMax(endDate.getTime() + 16070400000d);
                    if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                        mRenderer.setXAxisMin(dateList1.get(0) - 16070400000d);
                        mRenderer.setXAxisMax(endDate.getTime() + 16070400000d);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 16070400000d);
                    if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                        mRenderer.setXAxisMin(dateList1.get(0) - 16070400000d);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (1116 * 86400000L) + 16070400000d);
                    if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                        mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1) + 16070400000d);
                    }
                }
            }

            // Get formatted data
            java.text.DateFormat format = new SimpleDateFormat("yyyy",
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }
        }
    }

    private void setFooterView() {
        // The footer button is shown while fewer items are listed than the total measurement
        // count. Three list entries are treated as non-measurement rows. For example, with 13
        // items and 12 measurements, 10 < 12, so the button is visible.
        if ((mBloodPressureItems.size() - 3) < datalistTotalMeasurements) {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        } else {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
    }
}
