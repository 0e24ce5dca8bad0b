/*
 * Shows four body-composition charts (weight, body fat, water, muscle) as pages of a vertical
 * pager in a full-screen activity, with up/down arrows and a label naming the current chart's
 * axis. The page index starts from the "currentGraph" extra, is tracked as the user moves between
 * pages, and is handed back as the result when the configuration changes. While resumed, the
 * activity restarts BLE scanning and listens on the BLE notification bus. Connect events show a
 * blocking transfer dialog, and several update events redraw all four chart fragments.
 */
package com.cydezo.healthcoach.overview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.DirectionalViewPager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleLandscapeGraphEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.common.utility.helperClass.callbacks.UpdateWeightLandscapeEvent;
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.List;

public class WeightChartLandscape extends BaseFragmentActivity implements View.OnClickListener {

	private static final String	TAG				= "WeightChartLandscape";
	/**
	 * Page indexes; they must match the order in which onCreate adds the fragments to the pager
	 * list.
	 */
	private static final int	WEIGHT_CHART	= 0;
	private static final int	BODYFAT_CHART	= 1;
	private static final int	WATER_CHART		= 2;
	private static final int	MUSCLE_CHART	= 3;
	private DirectionalViewPager	pager			= null;
	private ArrayList<Fragment>	fragments		= new ArrayList<Fragment>();
	private MyChartPagerAdapter	adapter			= null;
	/**
	 * Stays 0 (weight) when the launching intent has no extras.
	 */
	private int					initialGraph	= 0;
	/**
	 * Index of the page now shown; kept in step by onPageSelected and read by onClick, the label
	 * logic and the returned result.
	 */
	private int					currentGraph;
	private WeightChartLandscapeFragment		weightChartLandscapeFragment	= null;
	private BodyFatChartLandscapeFragment		bodyFatChartLandscapeFragment	= null;
	private WaterChartLandscapeFragment			waterChartLandscapeFragment		= null;
	private MuscleChartLandscapeFragment		muscleChartLandscapeFragment	= null;
	private ImageView				imgScrollup				= null;
	private ImageView				imgScrollDown			= null;
	/**
	 * Five labels for four pages: weight has a kg and an lb entry, so the other pages use index
	 * page+1.
	 */
	private String[]				scaleLabels				= null;
	private TextView				txtGraphType			= null;
	
	/**
	 * Defines the layout, hides the title bar, switches to full screen and
	 * sets up the vertical chart pager
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gewicht_chart_landscape);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		Utilities.setLocale(Constants.LANGUAGE, WeightChartLandscape.this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt returns 0 when the key is missing, so a bundle without "currentGraph"
			// also opens the weight chart.
			initialGraph = bundle.getInt("currentGraph");
		}
		currentGraph = initialGraph;
		imgScrollup = (ImageView) findViewById(R.id.imgScrollUp);
		imgScrollDown = (ImageView) findViewById(R.id.imgScrollDown);
		imgScrollup.setOnClickListener(this);
		imgScrollDown.setOnClickListener(this);

		scaleLabels = new String[5];

		scaleLabels[0] = getResources().getString(R.string.graph_weight_kg);
		scaleLabels[1] = getResources().getString(R.string.graph_weight_lb);
		scaleLabels[2] = getResources().getString(R.string.BodyfatGraph_YAxis_Title);
		scaleLabels[3] = getResources().getString(R.string.WaterGraph_YAxis_Title);
		scaleLabels[4] = getResources().getString(R.string.MuscleGraph_YAxis_Title);
		txtGraphType = (TextView) findViewById(R.id.txtGraphType);
		// Weight picks its label from METRIC_FORMAT; if that is neither "Metric" nor "Imperial",
		// the label keeps its layout text. Other pages shift by one, e.g. BODYFAT_CHART 1 reads
		// scaleLabels[2] and MUSCLE_CHART 3 reads scaleLabels[4].
		if (currentGraph == WEIGHT_CHART) {
			if (Constants.METRIC_FORMAT.equals("Metric")) {
				txtGraphType.setText(scaleLabels[0]);
			} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
				txtGraphType.setText(scaleLabels[1]);
			}
		} else {
			txtGraphType.setText(scaleLabels[currentGraph + 1]);
		}

		pager = (DirectionalViewPager) findViewById(R.id.pager);
		// A limit of 3 beside the current page keeps all four chart fragments alive, so every one
		// can be refreshed from the event handlers.
		pager.setOffscreenPageLimit(3);
		pager.setOrientation(DirectionalViewPager.VERTICAL);

		weightChartLandscapeFragment = new WeightChartLandscapeFragment();
		bodyFatChartLandscapeFragment = new BodyFatChartLandscapeFragment();
		waterChartLandscapeFragment = new WaterChartLandscapeFragment();
		muscleChartLandscapeFragment = new MuscleChartLandscapeFragment();

		fragments.add(weightChartLandscapeFragment);
		fragments.add(bodyFatChartLandscapeFragment);
		fragments.add(waterChartLandscapeFragment);
		fragments.add(muscleChartLandscapeFragment);

		adapter = new MyChartPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
		// The initial page is set before the listener is attached, so onPageSelected does not fire
		// for it; this is why the label is set above and the arrows are set at the end of
		// onCreate.
		pager.setCurrentItem(initialGraph);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentGraph = position;
				if (currentGraph == WEIGHT_CHART) {
					if (Constants.METRIC_FORMAT.equals("Metric")) {
						txtGraphType.setText(scaleLabels[0]);
					} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
						txtGraphType.setText(scaleLabels[1]);
					}
				} else {
					txtGraphType.setText(scaleLabels[currentGraph + 1]);
				}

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

	/**
	 * Returns the selected graph to the caller and finishes when the
	 * configuration changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utilities.setLocale(Constants.LANGUAGE, WeightChartLandscape.this);
		// finish() only closes the screen in portrait, so in landscape this result is stored while
		// the activity stays open.
		Constants.IS_NEW_TASK = true;
		Intent intent = new Intent();
		intent.putExtra("currentGraph", currentGraph);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * enable and disable Arrows depending on the position
	 * 
	 * @param position
	 *            Relative position
	 */
	private void enableDisableArrows(int position) {
		// The first page greys out the up arrow and the last page greys out the down arrow,
		// matching the bounds that onClick checks.
		if (position == WEIGHT_CHART) {
			imgScrollup.setImageResource(R.drawable.white_arrow_disable);
			imgScrollDown.setImageResource(R.drawable.white_arrow);
		} else if (position == MUSCLE_CHART) {
			imgScrollup.setImageResource(R.drawable.white_arrow);
			imgScrollDown.setImageResource(R.drawable.white_arrow_disable);
		} else {
			imgScrollup.setImageResource(R.drawable.white_arrow);
			imgScrollDown.setImageResource(R.drawable.white_arrow);
		}
	}

	/**
	 * Finish method override to set the switch to new task; only finishes
	 * while the display is in portrait orientation
	 */
	@Override
	public void finish() {
		Constants.IS_NEW_TASK = true;
		// super.finish() runs only in portrait orientation, so in landscape this call
		// leaves the activity open. onConfigurationChanged relies on this: it sets the result
		// every time but the screen closes only once the device is back in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			super.finish();
		}
	}

	/**
	 * Implemented method onClick to handle the screen events
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imgScrollUp:
			// Moving up from page 0 or down from page 3 is ignored, so setCurrentItem never gets
			// an index outside 0..3. A successful move triggers onPageSelected, which updates
			// currentGraph, the label and the arrows.
			if (currentGraph != WEIGHT_CHART) {
				pager.setCurrentItem(currentGraph - 1);
			}

			break;

		case R.id.imgScrollDown:
			if (currentGraph != MUSCLE_CHART) {
				pager.setCurrentItem(currentGraph + 1);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * adapter class for the fragments
	 * 
	 */

	public class MyChartPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Holds the list passed in by the activity, so getItem hands back the fragment instances
		 * built in onCreate by position, and getCount is 4.
		 */
		private List<Fragment>	fragments;

		public MyChartPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			this.fragments = list;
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


	@Override
	protected void onResume() {
		super.onResume();
		// The existing link is dropped before a fresh scan starts; mBleApi comes from the base
		// activity and may be null.
		if(mBleApi!=null){
			mBleApi.forceDisconnect();
			mBleApi.startScanning();
			}
		// Registering here and unregistering in onPause limits delivery to the @Subscribe methods
		// below to while the activity is in the foreground.
		BleApi.getNotificationInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mBleApi!=null){
			mBleApi.forceDisconnect();
			mBleApi.stopScanning();
			}
		BleApi.getNotificationInstance().unregister(this);
	}


	@Subscribe
	public void onUpdateLandscapeGraph(UpdateOtherScreenEvent event){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The handlers below touch views and fragments, so each posts its work to the UI
				// thread.
				Constants.isScaleLandscapeGraphNeedToUpdate=false;
				// Labels are read from resources again so that a changed language or unit shows on
				// the current page. The same label selection as onCreate follows, and then every
				// fragment rebuilds its view.
				scaleLabels[0] = getResources().getString(R.string.graph_weight_kg);
				scaleLabels[1] = getResources().getString(R.string.graph_weight_lb);
				scaleLabels[2] = getResources().getString(R.string.BodyfatGraph_YAxis_Title);
				scaleLabels[3] = getResources().getString(R.string.WaterGraph_YAxis_Title);
				scaleLabels[4] = getResources().getString(R.string.MuscleGraph_YAxis_Title);
				if (currentGraph == WEIGHT_CHART) {
					if (Constants.METRIC_FORMAT.equals("Metric")) {
						txtGraphType.setText(scaleLabels[0]);
					} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
						txtGraphType.setText(scaleLabels[1]);
					}
				} else {
					txtGraphType.setText(scaleLabels[currentGraph + 1]);
				}
				
				weightChartLandscapeFragment.updateView();
				bodyFatChartLandscapeFragment.updateView();
				waterChartLandscapeFragment.updateView();
				muscleChartLandscapeFragment.updateView();
			}
		});
	}
	
	@Subscribe
	public void onUpdateGraph(UpdateScaleLandscapeGraphEvent event){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Clears the shared pending-update flag before all four charts redraw.
				Constants.isScaleLandscapeGraphNeedToUpdate=false;
				weightChartLandscapeFragment.refreshGraphOnNotification();
				bodyFatChartLandscapeFragment.refreshGraphOnNotification();
				waterChartLandscapeFragment.refreshGraphOnNotification();
				muscleChartLandscapeFragment.refreshGraphOnNotification();
			}
		});
	}
	
	@Subscribe
	public void onAS80DeviceConnected(
			AS80DeviceConnectedSuccessfully deviceConnected) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog == null) {
					// The dialog is created once with Constants.activityContext and reused across
					// later connections.
					progressDialog = new ProgressDialog(Constants.activityContext);
				}
				progressDialog.setMessage(getString( R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);
				// Locks the screen in landscape while the transfer dialog is up, so a rotation
				// cannot reach onConfigurationChanged during a transfer. Scanning then stops for
				// the connected device.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				if(mBleApi!=null){
					mBleApi.stopScanning();
					}
			}
		});
	}
	
	@Subscribe
	public void onAS80DeviceDisconnected(
			AS80DeviceDisconnected deviceDisconnected) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs only while the transfer dialog is showing: it dismisses the dialog, unlocks
				// the orientation and restarts scanning. A disconnect with no dialog showing
				// leaves scanning as it was.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					if(mBleApi!=null){
						mBleApi.startScanning();
						}
				}
				
			}
		});
	}
	
	/**
	 * Refreshes all graphs on a weight landscape update event
	 * 
	 * @param scaleEvent
	 *            the received update event
	 */
	@Subscribe
	public void onUpdateLandscapeGraph(UpdateWeightLandscapeEvent scaleEvent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same refresh as onUpdateGraph, triggered by a different event type.
				Constants.isScaleLandscapeGraphNeedToUpdate=false;
				weightChartLandscapeFragment.refreshGraphOnNotification();
				bodyFatChartLandscapeFragment.refreshGraphOnNotification();
				waterChartLandscapeFragment.refreshGraphOnNotification();
				muscleChartLandscapeFragment.refreshGraphOnNotification();
			}
		});
	}
	
	
	/**
	 * Shared by the connect and disconnect handlers; it is null until the first connection.
	 */
	private ProgressDialog progressDialog = null;
	
	
}
