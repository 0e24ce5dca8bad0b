/*
 * An Android screen that lets the user pick the scale's weight unit (kg, lb or st) from a checkbox
 * list and sends the choice to the scale when the user leaves with Back. onCreate gets the shared
 * BleApi, reads the unit stored in the shared device configuration, and builds the three unit rows
 * with that unit checked. ListAdapter draws the rows, and SeparatedListAdapter puts a header row
 * above them so they appear as one list. A tap checks one row and records its unit code in
 * currentUnit, and onBackPressed writes that code out only if it differs from the stored
 * configuration. Bus events are received only between onResume and onPause, and a disconnect event
 * closes the related scale screens.
 */
package com.cydezo.healthcoach.scale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bf800ImperialUnitSelectionList extends BaseActivity {
	
	private static final String TAG = Bf800ImperialUnitSelectionList.class.getSimpleName();
	private Logger log = LoggerFactory.getLogger(Bf800ImperialUnitSelectionList.class);

	private BleApi mBleApi = null;
	
	private ArrayList<String> sectionList =null;
	
	private ArrayList<ImperialUnit> imperialUnitList = null;

	private ListAdapter imperialUnitListAdapter = null;
	
	private SeparatedListAdapter separatedListAdapter = null;
	
	private DeviceDataHelper deviceDataHelper= null;
	
	private ListView unitSelectionListView = null;
	
	private ImageView btnUnitInfo = null;
	
	/**
	 * Unit code of the row now checked; it starts as the configured unit and is changed by taps
	 * until Back writes it out.
	 */
	private int currentUnit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bf800_imperial_unit_selection_listview);
		
		deviceDataHelper = new DeviceDataHelper(this);
		
		try {
			/** Initialize BleApi object **/
			mBleApi = BleApi.getInstance(getApplicationContext());
			mBleApi.setScaleDataTransferMode(1);
			
			/** Unit currently configured on the scale **/	
			currentUnit = Constants.BF800DeviceConfiguration.getDeviceUnit();
			
		} catch (BleNotEnableException e) {
			log.error("Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error("Ble feature is not supported.", e);
			e.printStackTrace();
		}
		
		// Must run after currentUnit is read, because getImperialUnitData uses it to decide which
		// row starts checked.
		prepareSectionList();
		
		
		// The same ListAdapter is added under every section name; there is one section, so the
		// list has four rows: the header, then kg, lb and st.
		imperialUnitListAdapter = new ListAdapter(this,R.layout.list_item_new_checkbox,imperialUnitList);
		separatedListAdapter = new SeparatedListAdapter(this);
		
		for (String sectionItem : sectionList) {
			separatedListAdapter.addSection(sectionItem, imperialUnitListAdapter);
		}
		
		unitSelectionListView = (ListView) findViewById(R.id.list);
		unitSelectionListView.setAdapter(this.separatedListAdapter);
		
		unitSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the section header, so unit j sits at list position j
				for(int j = 1;j<=imperialUnitList.size();j++){
					// For example, a tap at position 2 checks index 1 (lb), sets currentUnit to 2
					// and unchecks kg and st, so exactly one row stays checked.
					if(position == j ){
						imperialUnitList.get(j-1).setChecked(true);
						currentUnit = imperialUnitList.get(j-1).getUnit();
						
					}else{
						imperialUnitList.get(j-1).setChecked(false);
					}
				}
				imperialUnitListAdapter.notifyDataSetChanged();
				// The ListView is attached to the outer adapter, so notifying it is what redraws
				// the checkboxes.
				separatedListAdapter.notifyDataSetChanged();
				// The header row is disabled by isEnabled, so the ListView delivers no click for
				// position 0 and position-1 is never -1.
				Log.i(TAG, imperialUnitList.get(position-1).getUnitName());
				
			}
		});
		btnUnitInfo = (ImageView) findViewById(R.id.btnUnitInfo);
		btnUnitInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Bf800ImperialUnitSelectionList.this,SettingsInfoScreen.class);
				intent.putExtra("currentCheckpoint", 5);
				startActivity(intent);
				
			}
		});
	}

	/** Method to prepare list to show units **/
	private void prepareSectionList()
	{
		// Holds a single header title, so SeparatedListAdapter gets exactly one section.
		sectionList = new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.BF800ImpirialUnit_lblImppirialUnit));
		
		imperialUnitList = getImperialUnitData();
	}
	
	/** Device Disconnected call back. **/
	@Subscribe
	public void onDeviceDisconnected(Bf800DeviceDisconnected deviceDisconnected){
		// Otto delivers the event on the thread that posted it, so closing the screens and
		// finishing are moved to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ApplicationMgmt.closeBf800UserManagement();
				ApplicationMgmt.closebf800SelectedScaleSettings();
				finish();
				
			}
		});
	}

	/** Method to get list of units. 
	 * @return list of kg, lb and st with the current unit checked **/
	
	public ArrayList<ImperialUnit> getImperialUnitData()
	{
		// Each row is checked only when currentUnit equals its code; for example, currentUnit 4
		// checks only st, and 0 checks none.
		ArrayList<ImperialUnit> imperialUnitList = new ArrayList<Bf800ImperialUnitSelectionList.ImperialUnit>();
	    ImperialUnit kg = new ImperialUnit();
	   	kg.setUnitName(getResources().getString(R.string.ImperionUnit_kg));
	   	if(currentUnit == 1 ){
	   		kg.setChecked(true);
	   	}else{
	   		kg.setChecked(false);
	   	}
	   	kg.setUnit(1);
	   	imperialUnitList.add(kg);
	   	
	   	ImperialUnit lb = new ImperialUnit();
	    lb.setUnitName(getResources().getString(R.string.ImperionUnit_lb));
	    if(currentUnit == 2 ){
	    	lb.setChecked(true);
	    }else{
	    	lb.setChecked(false);
	    	
	    }
	    lb.setUnit(2);
	    imperialUnitList.add(lb);
	    
	    ImperialUnit st = new ImperialUnit();
	    st.setUnitName(getResources().getString(R.string.ImperionUnit_st));
	    if(currentUnit == 4 ){
	    	st.setChecked(true);
	    }else{
	    	st.setChecked(false);
		    }
	    st.setUnit(4);
	    imperialUnitList.add(st);
	    
		return imperialUnitList;
	}
	
	
	
	/**
	 * One list row: the display name, whether its checkbox is ticked, and the unit code that is
	 * sent to the scale.
	 */
	private class ImperialUnit {

		private String unitName;
		private boolean isChecked;
		private int unit;
		
		public String getUnitName() {
			return unitName;
		}
		public void setUnitName(String unitName) {
			this.unitName = unitName;
		}
		public boolean isChecked() {
			return isChecked;
		}
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		public int getUnit() {
			return unit;
		}
		public void setUnit(int unit) {
			this.unit = unit;
		}
		
	}

	/**
	 * The extra getView overload, which takes a section index, is what SeparatedListAdapter calls;
	 * the section argument is not used, and rows are read from the list passed in.
	 */
	private class ListAdapter extends ArrayAdapter<ImperialUnit>
	{

		private LayoutInflater inflater;
		private List<ImperialUnit> data;

		public ListAdapter(Context context, int textViewResourceId,List<ImperialUnit> objects) {
			super(context, textViewResourceId, objects);
			data = objects;
			// Calls the activity's getSystemService, because this is an inner class of the
			// activity.
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int section, int position, View convertView,ViewGroup parent) {

			ImperialUnit obj = data.get(position);

			View view = convertView;

			// A recycled view is reused as it is; only its label and checkbox state are reset
			// below.
			if (view == null)
			{
				view = inflater.inflate(R.layout.list_item_new_checkbox, null);
			}

			TextView lblLanguageName = (TextView) view.findViewById(R.id.lblLanguageName);
			CheckBox chkLanguage = (CheckBox) view.findViewById(R.id.chkLanguage);

			lblLanguageName.setText(obj.getUnitName());
			chkLanguage.setChecked(obj.isChecked());


			return view;
		}
	}

	/**
	 * Flattens its sections into one list in which each section has a header row followed by its
	 * adapter's rows. With one section of three units, getCount is 4, position 0 is the header,
	 * and positions 1 to 3 are units 0 to 2.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * A LinkedHashMap keeps insertion order, so the n-th key lines up with the n-th title in
		 * headers and getView can pass the section number to headers.
		 */
		public final Map<String,ListAdapter> sections = new LinkedHashMap<String,ListAdapter>();;
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}

		public void addSection(String section, ListAdapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/** Returns [section index, item] for an item, an empty list for a header **/
		public List<Object> getItem(int position) {
			// Returns an empty list for a header, [section number, unit] for a row, and null past
			// the end; for example, position 2 gives [0, lb].
			List<Object> item = new ArrayList<Object>();
			int sectionnum = 0;
			for(Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if(position == 0) return item;
				if(position < size) {
					item.add(sectionnum);
					item.add(adapter.getItem(position - 1));
					return item;
				}

				// Moves position into the next section's frame by skipping this section's header
				// and rows.
				position -= size;
				sectionnum++;
			}
			return null;
		}

		public int getCount() {
			int total = 0;
			for(ListAdapter adapter : this.sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is reserved for headers, and each section's types follow; one ArrayAdapter
			// with one type gives 2 in total.
			int total = 1;
			for(ListAdapter adapter : this.sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 1;
			for(Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if(position == 0) return TYPE_SECTION_HEADER;
				// Offsets the inner type past the header type, so the unit rows here get type 1
				// and recycled header and row views are kept apart.
				if(position < size) return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			// Reached only for a position past the last row.
			return -1;
		}

		public boolean isEnabled(int position) {
			// Header rows report type 0, so they are not clickable.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for(Object section : this.sections.keySet()) {
				ListAdapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				if(position == 0) return headers.getView(sectionnum, convertView, parent);
				// Passes a position relative to the section, so the inner adapter sees rows 0 to
				// 2.
				if(position < size) return adapter.getView(sectionnum, position - 1, convertView, parent);

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK= true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed and only when BleApi was obtained and the choice differs
		// from the stored unit. It then sends the unit to the scale, updates the shared
		// configuration and saves it through DeviceDataHelper.
		if(mBleApi!=null && currentUnit!=Constants.BF800DeviceConfiguration.getDeviceUnit()){
			mBleApi.setUnit(currentUnit);
			Constants.BF800DeviceConfiguration.setDeviceUnit(currentUnit);
			deviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
		}
	}
	
	/* (non-Javadoc)
	 * Register events
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so bus events that arrive while paused do not reach this
		// screen.
		BleApi.registerForNotifications(this);
	}
	
	/* (non-Javadoc)
	 * UnRegister events
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BleApi.unRegisterForNotifications(this);
	}
}
