package com.cydezo.deviceClass.scale;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCThreading;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    private LinearLayout mOverviewLayout,mDataHeaderLayout;
    private CardView mGraphLayout;
    private ListView mScaleList;
    private static final String TAG;
    private GewichtDataHelper mGewichtDataHelper;
    private int overViewCurrentMeasurementId;
    private int requestFrom;
    private LinearLayout llHeaderView;
    private int currentPosition;

    /**
     * A row of the combined list: OVERVIEW and LIST_HEADER rows are layout-only, and LIST rows
     * carry one measurement. viewType must stay within 0..NUMBER_OF_VIEWS-1, because the adapter
     * reports it as its view type.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        /**
         * Number of non-measurement rows (overview and header). A list of exactly this size has no
         * measurements, which is why getView checks size 2.
         */
        public static final int DEFAULT_SIZE = 2;

        /**
         * Total number of views.
         */
        public static final int NUMBER_OF_VIEWS = 3;

        public ScaleMeasurement measurement;
        public int viewType = 0;

        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;

        }

        @Override
        public int compareTo(WeightItem another) {
            int returnValue = 1;
            if (another.viewType == LIST)
                returnValue = (int) ((another.measurement
                        .getMeasurementTimeStamp() / 1000) - (measurement
                        .getMeasurementTimeStamp() / 1000));
            return returnValue;
        }

    }

    /**
     * Backs the scrolling list whose first rows are the overview and the header. Inflating those
     * two rows also initialises fragment-level layouts such as mOverviewLayout, mGraphLayout and
     * mDataHeaderLayout, so those fields are set only after the ListView first draws them.
     */
    private class WeightListAdapter extends ArrayAdapter<WeightItem> implements View.OnClickListener {
        private LayoutInflater mInflater;
        private List<WeightItem> mItems;

        public WeightListAdapter(Context _context, List<WeightItem> _items) {
            super(_context, R.layout.weight_portrait_list_item_new, _items);

            mItems = _items;

            mInflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getViewTypeCount() {
            return WeightItem.NUMBER_OF_VIEWS;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the current row's data.
            final WeightItem item = mItems.get(position);

            WeightItemHolder holder = null;
            View row = convertView;

            if (row == null) {
                // Initialize the row's holder.
                holder = new WeightItemHolder();
                if (item.viewType == WeightItem.OVERVIEW) {
                    row = mInflater.inflate(R.layout.scale_overview_layout, parent, false);
                    mOverviewLayout = (LinearLayout) row
                            .findViewById(R.id.layoutOverview);
                    mGraphLayout = (CardView) mOverviewLayout
                            .findViewById(R.id.cvGraphRootLayout);
                    initOverviewLayout();
                    initFilterGraphDataListLayout();
                } else if (item.viewType == WeightItem.LIST_HEADER) {
                    row = mInflater.inflate(R.layout.scale_list_header_layout,
                            parent, false);
                    mDataHeaderLayout = (LinearLayout) row
                            .findViewById(R.id.layoutDatalistHeaderWeight);
                    initializeDatalistVariables();
                } else if (item.viewType == WeightItem.LIST) {

                    row = mInflater.inflate(R.layout.weight_portrait_list_item_new,
                            parent, false);
                    holder.date = (TextView) row
                            .findViewById(R.id.label_date_range);
                    holder.time = (TextView) row
                            .findViewById(R.id.label_time);
                    holder.weight = (TextView) row
                            .findViewById(R.id.label_weight);
                    holder.bmi = (TextView) row
                            .findViewById(R.id.label_bmi);
                    holder.layoutArrow = (LinearLayout) row
                            .findViewById(R.id.layoutGridArrow);
                    holder.layout = (LinearLayout)row.findViewById(R.id.weightListRootLayout);
                }

                // Only the last measurement row gets rounded bottom corners and bottom padding.
                // Position 0 is excluded because that slot is the overview.
                if (position != 0 && position == mItems.size() - 1 && item.viewType == WeightItem.LIST) {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
                }

                // The holder is stored even for OVERVIEW and LIST_HEADER rows, whose fields stay
                // null. Only LIST rows read them back.
                row.setTag(holder);



                // The header is styled as a closed card only when no measurement rows follow it
                // (size == 2). Otherwise its bottom edge joins the first list row.
                if(item.viewType == WeightItem.LIST_HEADER){
                    if(mItems != null && mItems.size() ==2){
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
                        // llHeaderView is not assigned anywhere in this class, so this line
                        // depends on initializeDatalistVariables having set it first.
                        llHeaderView.setMinimumHeight(120);
                    }
                    else{
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
                        llHeaderView.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                }


                // apply the data
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        notifyDataSetChanged();

                    }
                });
            } else {

                // Recycled LIST rows must have their background reset both ways. A view reused
                // away from the last position would otherwise keep the rounded bottom.
                if (item.viewType == WeightItem.LIST) {
                    holder = (WeightItemHolder) convertView.getTag();

                    if (position != 0 && position == mItems.size() - 1 ) {
                        holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                        holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
                    } else {
                        holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_center_list, null));
                        holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0);
                    }
                }

                // The header styling is repeated on recycle because the item count may have
                // changed since the row was first built.
                if(item.viewType == WeightItem.LIST_HEADER){
                    if(mItems != null && mItems.size() ==2){
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
                        llHeaderView.setMinimumHeight(120);
                    }
                    else{
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
                        llHeaderView.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    }

                    // apply the data
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            notifyDataSetChanged();

                        }
                    });
                }
            }


            if (item.viewType == WeightItem.LIST) {
                String date = "";
                String time = "";
                try {

                    date = item.measurement.getMeasurementDate();
                    // The stored date is parsed as yyyy-MM-dd style with dashes and reformatted
                    // for display. On a ParseException the raw stored string, or an earlier
                    // partial result, is what gets shown.
                    Date dFormatter = FORMATTER_HELPER.getDfymdDash().parse(
                            date);
                    date = FORMATTER_HELPER.getDateFormat().format(dFormatter);

                    time = item.measurement.getMeasurementTime();
                    String pattern = com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;
                    // A TIME_FORMAT starting with "24" selects HH:mm output; anything else selects
                    // a 12-hour format with AM/PM.
                    if (pattern.startsWith("24")) {
                        dFormatter = FORMATTER_HELPER
                                .getDfymdhmsDash().parse(time);

                        time = Constants.getDateFormatting(dFormatter,
                                FORMATTER_HELPER.getTF_HHmm(),
                                false);
                    } else {

                        dFormatter = FORMATTER_HELPER
                                .getDfymdhmsDash().parse(time);

                        time = Constants.getDateFormatting(dFormatter,
                                FORMATTER_HELPER.getTF_hhmm_a(),
                                false);
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "getView()", e);
                    log.error("getView() - ", e);
                }
                String weight = "";
                // The weight unit follows the global METRIC_FORMAT setting, so the list follows
                // that setting rather than anything stored per row.
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    weight = weight + item.measurement.getWeightKg();


                } else {

                    weight = weight + item.measurement.getWeightPound();
                }
                // weight validation
                if (weight == null || weight.length() <= 0
                        || !(Double.valueOf(weight) > 0)) {

                    weight = "-";
                }

                String bmi = "";
                bmi = bmi + item.measurement.getBMI();
                // bmi validation
                if (bmi == null || bmi.length() <= 0
                        || !(Double.valueOf(bmi) > 0)) {

                    bmi = "-";
                }

                holder.date.setText(date);
                holder.time.setText(time);

                if (weight.equals("-")) {
                    holder.weight.setText(weight);
                } else {
                    holder.weight.setText(GewichtCalculations.getCulturedNo(getActivity(),
                            Double.valueOf(weight)));
                }

                if (bmi.equals("-")) {
                    holder.bmi.setText(bmi);
                } else {
                    // BMI is shown with one decimal and grouping in the app language's locale, for
                    // example 23.456 displays as 23.5.
                    holder.bmi.setText(String.format(Utility.getLocale(Constants.LANGUAGE),
                            "%,.1f", (Double.valueOf(bmi))));
                }
                holder.layout.setOnClickListener(this);

            }

            return row;
        }

        @Override
        public void onClick(View v) {
            int index = -1;
            if (v.getId() == R.id.weightListRootLayout) {
                // Getting the current index using the current position.
                index = mScaleList.getPositionForView(v);
            }

            if (index != -1) {
                // Get the measurement of the clicked row.
                final ScaleMeasurement weightMeasurmnet = mItems.get(index).measurement;
                // Global flags are set before launching the edit screen. The result returns to the
                // activity under request code 1002, not to this fragment.
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                Intent intent = new Intent(getActivity(),
                        WeightUpdateData.class);
                intent.putExtra("isUpdatedRecord", true);
                intent.putExtra("id", weightMeasurmnet.getScaleMeasurementID());

                intent.putExtra("orientation", 0);
                intent.putExtra("dataListPosition", index);
                intent.putExtra("currentPosition",currentPosition);


                getActivity().startActivityForResult(intent, 1002);
            }
        }


    }

    private class MeasurementParam {
        private int id;
        private String measurementTime;
        private int limit;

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

    static class WeightItemHolder {
        LinearLayout layout;
        TextView date;
        TextView time;
        TextView weight;
        TextView bmi;
        LinearLayout layoutArrow;
    }


    /**
     * Loads a page of measurements off the UI thread. The results are appended to
     * mWeightMeasurementList and never replace it.
     */
    private class FetchWeightMeasurementTask extends
            SHCThreading<MeasurementParam, Void, ArrayList<ScaleMeasurement>> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public ArrayList<ScaleMeasurement> doInBackground(
                MeasurementParam... params) {
            ArrayList<ScaleMeasurement> gewichtMeasurements = null;
            // Returns null when the data helper is not ready, and onPostExecute then treats that
            // like an empty page.
            if (mGewichtDataHelper != null) {
                 gewichtMeasurements = mGewichtDataHelper
                        .getScaleMeasurmentListByMeasurementTime(
                                params[0].getId(),
                                params[0].getMeasurementTime(),
                                params[0].getLimit());
            }

            return gewichtMeasurements;
        }

        @Override
        public void onPostExecute(ArrayList<ScaleMeasurement> result) {

            if (result != null && result.size() > 0) {
                mWeightMeasurementList.addAll(result);

                if (requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW
                        .getValue()
                        || requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH
                        .getValue()) {

                    // With -1 the view stays at currentPosition; otherwise it jumps to the row
                    // holding that measurement ID.
                    if (overViewCurrentMeasurementId == -1) {
                        setInitialData(currentPosition);
                    } else {
                        for(ScaleMeasurement measurement:mWeightMeasurementList) {
                            if (measurement.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                                setInitialData(mWeightMeasurementList.indexOf(measurement));
                                break;
                            } else {
                                // Runs for every non-matching entry before a match is found, so
                                // setInitialData may be called many times in one pass.
                                setInitialData(currentPosition);
                            }
                        }
                    }
                }
            } else {
                // An empty page means no older data: the previous button is disabled and the
                // position advanced for this request is rolled back.
                disablePreviousButton();
                currentPosition--;
            }
            enableDisableArrows();
            if(mWeightMeasurementList.size()<=0)
            hideTextViewForNoData();
            // Clears the request source so a later load does not re-run the overview positioning.
            requestFrom = -1;
        }
    }
}
