/*
 * Shows four chart pages (steps, distance, duration, calories) in a full-screen, vertically paging
 * view, with up and down arrow images and a title showing the y-axis label of the current page.
 * The starting page comes from the "currentGraph" intent extra. When the configuration changes,
 * the current page is put into the activity result and the screen closes, but only in portrait.
 * While visible, it listens on the BLE notification bus: a sensor connection shows a blocking
 * data-transfer dialog and locks landscape, and a disconnection dismisses the dialog, refreshes
 * every chart and unlocks rotation. Other events rebuild the titles and redraw the charts.
 */
package com.cydezo.healthcoach.overview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.DirectionalViewPager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both arrow images; a single onClick tells them apart by view id.
 */
public class ActivitySensorChartLandscape extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * STEPS_CHART and CALORIE_CHART are the first and last page indices. They bound the arrow
     * clicks and the choice of arrow images, while pages 1 and 2 appear only as literals.
     */
    private static final int STEPS_CHART = 0;

    private static final int CALORIE_CHART = 3;

    private DirectionalViewPager pager = null;

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private MyChartPagerAdapter adapter = null;

    /**
     * initialGraph stays 0 when there are no extras. currentGraph follows the selected page and
     * indexes graphAxisTitles, so it must stay within 0..3.
     */
    private int initialGraph = 0, currentGraph;

    private StepsChartLandscapeFragment stepsChartLandscapeFragment = null;

    private DistanceChartLandscapeFragment distanceChartLandscapeFragment = null;

    private DurationChartLandscapeFragment durationChartLandscapeFragment = null;

    private CalorieChartLandscapeFragment calorieChartLandscapeFragment = null;

    private ImageView imgScrollup, imgScrollDown;

    private TextView txtGraphType;

    private String[] graphAxisTitles;

    /**
     * Created on the first connection event and reused after that; it is also dismissed in
     * onDestroy.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sensor_chart_landscape);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Unspecified orientation lets the sensor rotate the screen; a data transfer switches this
        // to fixed landscape until the sensor disconnects.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Utilities.setLocale(Constants.LANGUAGE, this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, so a bundle without "currentGraph" opens
            // the steps chart.
            initialGraph = extras.getInt("currentGraph");
        }
        currentGraph = initialGraph;
        imgScrollup = (ImageView) findViewById(R.id.imgScrollUp);
        imgScrollDown = (ImageView) findViewById(R.id.imgScrollDown);
        imgScrollup.setOnClickListener(this);
        imgScrollDown.setOnClickListener(this);

        // Titles indexed by page: steps, distance, duration, calories
        graphAxisTitles = new String[4];
        graphAxisTitles[STEPS_CHART] = getResources().getString(
                R.string.ActivityGraph_YAxis_Title);
        // When METRIC_FORMAT is neither "Metric" nor "Imperial", the distance title is left unset.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            graphAxisTitles[1] = getResources()
                    .getString(R.string.DistanceGraph_YAxis_Title) + " ("
                    + getString(R.string.lbl_Route_km) + ")";
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            graphAxisTitles[1] = getResources()
                    .getString(R.string.DistanceGraph_YAxis_Title) + " ("
                    + getString(R.string.lbl_Route_mile) + ")";
        }

        graphAxisTitles[2] = getResources()
                .getString(R.string.DurationGraph_YAxis_Title);

        graphAxisTitles[CALORIE_CHART] = getResources()
                .getString(R.string.CalorieGraph_YAxis_Title);

        txtGraphType = (TextView) findViewById(R.id.txtGraphType);
        // Indexing with currentGraph means an extra outside 0..3 throws
        // ArrayIndexOutOfBoundsException here.
        txtGraphType.setText(graphAxisTitles[currentGraph]);

        pager = (DirectionalViewPager) findViewById(R.id.pager);
        // A limit of 3 keeps up to three pages on each side alive, so with four pages all chart
        // fragments stay created and the updateView and refreshGraphOnNotification calls reach
        // live fragments.
        pager.setOffscreenPageLimit(3);
        // Vertical paging is why navigation uses up and down arrows rather than left and right.
        pager.setOrientation(DirectionalViewPager.VERTICAL);
        stepsChartLandscapeFragment = new StepsChartLandscapeFragment();
        distanceChartLandscapeFragment = new DistanceChartLandscapeFragment();
        durationChartLandscapeFragment = new DurationChartLandscapeFragment();
        calorieChartLandscapeFragment = new CalorieChartLandscapeFragment();
        fragments.add(stepsChartLandscapeFragment);
        fragments.add(distanceChartLandscapeFragment);
        fragments.add(durationChartLandscapeFragment);
        fragments.add(calorieChartLandscapeFragment);

        adapter = new MyChartPagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);
        // The page is set before the change listener is attached, so onPageSelected is not called
        // for the first page; the title and arrows are therefore set by hand at 110 and 150.
        pager.setCurrentItem(initialGraph);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentGraph = position;
                txtGraphType.setText(graphAxisTitles[currentGraph]);
                // Swiping and arrow clicks both end here, so currentGraph, the title and the arrow
                // images stay in step.
                enableDisableArrows(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        enableDisableArrows(initialGraph);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgScrollDown:
                // Example: on page 1 this moves to page 2, and the pager's onPageSelected then
                // sets currentGraph to 2; on page 3 the click does nothing.
                if (currentGraph != CALORIE_CHART) {
                    pager.setCurrentItem(currentGraph + 1);
                }
                break;
            case R.id.imgScrollUp:
                if (currentGraph != STEPS_CHART) {
                    pager.setCurrentItem(currentGraph - 1);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus registration is tied to the visible period, so events delivered while paused are not
        // handled; a transfer whose sensor disconnected meanwhile is ended here instead.
        BleApi.getNotificationInstance().register(this);
        // The event argument is never read, so passing null is fine. The call has an effect only
        // if a transfer dialog is still showing.
        if (!BleConstants.mIsAS80Connected) {
            onAS80DeviceDisconnected(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the register call in onResume.
        BleApi.getNotificationInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away so it is not left attached to a
        // destroyed activity.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Example: position 2 is neither end, so both arrows get the enabled image; position 0
     * disables only the up arrow.
     */
    private void enableDisableArrows(int position) {
        if (position == STEPS_CHART) {
            imgScrollup.setImageResource(R.drawable.white_arrow_disable);
            imgScrollDown.setImageResource(R.drawable.white_arrow);
        } else if (position == CALORIE_CHART) {
            imgScrollup.setImageResource(R.drawable.white_arrow);
            imgScrollDown.setImageResource(R.drawable.white_arrow_disable);
        } else {
            imgScrollup.setImageResource(R.drawable.white_arrow);
            imgScrollDown.setImageResource(R.drawable.white_arrow);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is reapplied because a configuration change can reset the resources'
        // language.
        Utilities.setLocale(Constants.LANGUAGE, this);
        Constants.IS_NEW_TASK = true;
        Intent resultIntent = new Intent();
        // The caller receives the page the user was on, so it can continue from the same chart.
        resultIntent.putExtra("currentGraph", currentGraph);
        setResult(RESULT_OK, resultIntent);
        // finish below closes the screen only if the new configuration is portrait, so a change
        // that keeps landscape leaves this screen open.
        finish();
    }
    
    @Override
    public void finish() {
        // The flag is set even when closing is skipped because the orientation is not portrait.
        Constants.IS_NEW_TASK = true;
        // Only close once the device is back in portrait orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.finish();
        }

    }

    @Subscribe
    public void onUpdateLandscapeGraph(UpdateOtherScreenEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the pending-update flag, because the redraw below covers it.
                Constants.isActivityLandscapeGraphNeedToUpdate = false;
                graphAxisTitles[STEPS_CHART] = getResources().getString(
                        R.string.ActivityGraph_YAxis_Title);
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    graphAxisTitles[1] = getResources()
                            .getString(R.string.DistanceGraph_YAxis_Title) + " ("
                            + getString(R.string.lbl_Route_km) + ")";
                } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    graphAxisTitles[1] = getResources()
                            .getString(R.string.DistanceGraph_YAxis_Title) + " ("
                            + getString(R.string.lbl_Route_mile) + ")";
                }

                graphAxisTitles[2] = getResources().getString(
                        R.string.DurationGraph_YAxis_Title);

                graphAxisTitles[CALORIE_CHART] = getResources().getString(
                        R.string.CalorieGraph_YAxis_Title);

                // Refreshes the visible title so a changed language or unit system shows at once.
                txtGraphType.setText(graphAxisTitles[currentGraph]);
                stepsChartLandscapeFragment.updateView();
                distanceChartLandscapeFragment.updateView();
                durationChartLandscapeFragment.updateView();
                calorieChartLandscapeFragment.updateView();
            }
        });
    }

    @Subscribe
    public void onUpdateGraph(UpdateActivitySensorLandscapeGraphEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGraph();
            }
        });
    }

    /**
     * Shared by the graph-update event and the end of a sensor transfer; it clears
     * isActivityGraphNeedToUpdate, not the landscape flag.
     */
    private void updateGraph() {
        Constants.isActivityGraphNeedToUpdate = false;
        stepsChartLandscapeFragment.refreshGraphOnNotification();
        distanceChartLandscapeFragment.refreshGraphOnNotification();
        durationChartLandscapeFragment.refreshGraphOnNotification();
        calorieChartLandscapeFragment.refreshGraphOnNotification();
    }

    /**
     * Returns the four pre-built fragments by position and keeps a reference to the activity's
     * list rather than building pages on demand.
     */
    public class MyChartPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public MyChartPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully evt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    // The dialog is built on Constants.activityContext, not on this activity.
                    progressDialog = new ProgressDialog(Constants.activityContext);
                }
                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                // Locking landscape means rotating the device cannot trigger
                // onConfigurationChanged and close this screen in the middle of a transfer.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Repeated connection events reuse the dialog already showing instead of showing
                // it again.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mBleApi != null) {
                    // mBleApi may be null, hence the check; scanning stops while a sensor is
                    // connected.
                    mBleApi.stopScanning();
                }
            }
        });
    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected evt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The work is gated on a showing dialog, so a disconnect with no transfer in
                // progress changes nothing. After a transfer, the charts are refreshed with the
                // new data.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    updateGraph();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    if (mBleApi != null) {
                        // Scanning resumes so the next sensor connection can be detected.
                        mBleApi.startScanning();
                    }
                }
            }
        });
    }

    private void setLocale() {
    }
}
