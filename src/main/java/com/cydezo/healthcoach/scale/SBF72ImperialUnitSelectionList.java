/*
 * Lets the user pick the weight unit of an SBF72 scale from a checkbox list under one section
 * header. On create it opens the BLE API, shows a progress dialog with a one-minute timeout and
 * asks the scale for its settings. The GetScaleSetting event then fills the list with three unit
 * rows, checks the current one and installs a click listener that writes a changed unit back to
 * the scale. SeparatedListAdapter maps flat list positions onto a header row followed by
 * ListAdapter's rows; both adapters and the click listeners share imperialUnitList. A disconnect
 * event, or a failed connection check in onResume, closes the related SBF72 screens and finishes
 * the activity.
 */
package com.cydezo.healthcoach.scale;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.dalnenor.bleapi.events.GetScaleSetting;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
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

public class SBF72ImperialUnitSelectionList extends BaseActivity {

	
	private Logger log = LoggerFactory.getLogger(SBF72ImperialUnitSelectionList.class);
	private BleApi mBleApi=null;
	private final static String TAG = SBF72ImperialUnitSelectionList.class.getSimpleName();
	private ArrayList<String> sectionList = null;
	/**
	 * Unit code of the checked row: 0, 1 or 2 for the rows built in onGetScaleSetting. It is set
	 * first from the scale's reply and then by each tap.
	 */
	private int currentUnit;
	/**
	 * Backing list shared by ListAdapter and both click listeners. List view position i maps to
	 * index i-1 here because position 0 is the section header.
	 */
	private ArrayList<ImperialUnit> imperialUnitList = null;
	private ListAdapter imperialUnitListAdapter = null;
	private SeparatedListAdapter separatedListAdapter = null;
	private DeviceDataHelper deviceDataHelper = null;
	private ListView unitSelectionListView = null;
	private ImageView btnUnitInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sbf72_imperial_unit_selection_listview);
		
		deviceDataHelper = new DeviceDataHelper(this);
		// If BLE is disabled or unsupported, the exception is only logged and mBleApi stays null.
		// Later calls check for null, so the screen still opens but sends no read request.
		try {
			
			mBleApi = BleApi.getInstance(this);
			mBleApi.setScaleDataTransferMode(1);
		}
		catch (BleNotEnableException e) {
			log.error("Ble feature is not enabled.", e);
			e.printStackTrace();
		}
		catch (BleNotSupportedException e) {
			log.error("Ble feature is not supported.", e);
			e.printStackTrace();
		}
		
		imperialUnitList = new ArrayList<ImperialUnit>();
		imperialUnitListAdapter = new ListAdapter(SBF72ImperialUnitSelectionList.this, R.layout.list_item_new_checkbox, imperialUnitList);
		separatedListAdapter = new SeparatedListAdapter(this);
		// Must run before the loop below because it creates sectionList. It also starts the
		// settings read, so the list starts empty and its rows arrive later in onGetScaleSetting.
		prepareSectionList();
		
		for(String section : sectionList) {
			separatedListAdapter.addSection(section, imperialUnitListAdapter);
		}
		
		unitSelectionListView = (ListView) findViewById(R.id.list);
		unitSelectionListView.setAdapter(separatedListAdapter);
		
		unitSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

						// position 0 is the section header, so list entries start at 1
						for (int i = 1; i <= imperialUnitList.size(); i++) {
							// Example: tapping position 2 checks imperialUnitList[1], records its
							// unit code as currentUnit and unchecks the other rows, so only the
							// tapped row stays checked.
							if(position==i)
							{	
								imperialUnitList.get(i-1).setChecked(true);				
								currentUnit=imperialUnitList.get(i-1).getUnit();
								
							}
							else
							{
								(imperialUnitList.get(i-1)).setChecked(false);
							}
		
						}
				// The ListView is attached to separatedListAdapter, so notifying that adapter is
				// what makes the list redraw.
				imperialUnitListAdapter.notifyDataSetChanged();
				separatedListAdapter.notifyDataSetChanged();
				
				Log.i(TAG,  imperialUnitList.get(position-1).getUnitName());
			
				
			}
		});
		
		
		btnUnitInfo = (ImageView) findViewById(R.id.btnUnitInfo);
		btnUnitInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent infoScreen = new Intent(SBF72ImperialUnitSelectionList.this , SettingsInfoScreen.class);
				infoScreen.putExtra("currentCheckpoint",5);
				startActivity(infoScreen);
			}
		});
	}
	private void prepareSectionList()
	{
		sectionList=new ArrayList<String>();
		sectionList.add(getResources().getString(R.string.BF800ImpirialUnit_lblImppirialUnit));
		getImperialUnitData();
		
	}
	private ProgressDialog progressDialog = null;
	// if not successful within 1 min dismiss this progress dialogue
		private Handler mHandler = new Handler();
	/**
	 * Fires once, 60 seconds after each read request. The null and isShowing checks make a late
	 * run harmless after onGetScaleSetting has already dismissed the dialog.
	 */
	private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
		public void run() {
			if(progressDialog!=null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
	};
	Handler h=new Handler();
	@Subscribe
	public void onDeviceDisconnected(final SBF72DeviceDisconnected event)
	{
        // Views and finish() must be touched on the main thread, so the work is moved there
        // whatever thread posted the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	ApplicationMgmt.closeSbf72UserManagement();
        		ApplicationMgmt.closeSbf72SelectedScaleSettings();
            	finish();
            }
        });
		
	}
	public void getImperialUnitData() {
		// The dialog is created once and reused on later calls. It is not cancelable, so only the
		// reply or the timeout hides it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));

		}
		progressDialog.show();
		mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);
		if(mBleApi!=null)
		{
			mBleApi.readScaleSetting("SBF72");
		}
		
	}

	@Subscribe
	public void onGetScaleSetting(final GetScaleSetting event)
	{
		SBF72ImperialUnitSelectionList.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               
            	if(event!=null)
            	{
            		if(progressDialog!=null && progressDialog.isShowing())
            		{
            			progressDialog.dismiss();
            		}
            		// Each matching comparison below checks one row. Example: a reply unit of 1
            		// checks only the second row, which has unit code 1.
            		currentUnit=event.getUnit();
            		//kg
            		ImperialUnit imperialUnit = new ImperialUnit();
            		imperialUnit.setUnitName(getResources().getString(R.string.ImperionUnit_kg));
            		if (currentUnit==0)
            			imperialUnit.setChecked(true);
        			else
        				imperialUnit.setChecked(false);
        			imperialUnit.setUnit(0);		
            		imperialUnitList.add(imperialUnit);
            		
            		//lb
            		ImperialUnit imperialUnit2 = new ImperialUnit();
            		imperialUnit2.setUnitName(getResources().getString(R.string.ImperionUnit_lb));
            		if (currentUnit==1)
            			imperialUnit2.setChecked(true);
        			else
        				imperialUnit2.setChecked(false);				
            		imperialUnit2.setUnit(1);	
            		imperialUnitList.add(imperialUnit2);
            		//st
            		ImperialUnit imperialUnit3 = new ImperialUnit();
            		imperialUnit3.setUnitName(getResources().getString(R.string.ImperionUnit_st));
            		if (currentUnit==2)
            			imperialUnit3.setChecked(true);
        			else
        				imperialUnit3.setChecked(false);		
            		imperialUnit3.setUnit(2);	
            		imperialUnitList.add(imperialUnit3);
            		// Codes above 4 or below 0 match no row, so a default is checked: row 1 when
            		// Constants.METRIC_FORMAT equals "Imperial", otherwise row 0. Codes 3 and 4
            		// skip both this branch and the comparisons above, leaving every row
            		// unchecked.
            		if(currentUnit>4 || currentUnit<0){
            			if ( ("Imperial").equals(Constants.METRIC_FORMAT)){
		            		//setting default value imperial
	        				imperialUnitList.get(1).setChecked(true);
            			}else{
            				imperialUnitList.get(0).setChecked(true);
            			}	
            		}
            	}	
            	
            	
            	// Runs even when event is null. sections is keyed by the header text, so re-adding
            	// the same header replaces its map entry and getCount still sees one section.
            	for(String section : sectionList) {
        			separatedListAdapter.addSection(section, imperialUnitListAdapter);
        		}

				// Setting the adapter again makes the ListView query the counts anew now that the
				// three rows exist.
				unitSelectionListView.setAdapter(separatedListAdapter);
				// Replaces the listener set in onCreate. It does the same single-check update and
				// also writes the new unit to the scale.
				unitSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				
								for (int i = 1; i <= imperialUnitList.size(); i++) 
								{
									if(position==i)
									{	
										imperialUnitList.get(i-1).setChecked(true);				
										currentUnit=imperialUnitList.get(i-1).getUnit();
										
									}
									else
									{
										(imperialUnitList.get(i-1)).setChecked(false);
									}
				
								}
						imperialUnitListAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
						
						log.debug(TAG+" Selected Unit => "+imperialUnitList.get(position-1).getUnitName());
						
						if(mBleApi!=null && Constants.SBF72DeviceConfiguration!=null)
						{
							// The unit is written only when it differs from the stored device
							// configuration. The stored user detection limits are sent along with
							// it.
							if(currentUnit!=Constants.SBF72DeviceConfiguration.getDeviceUnit())
							{
						mBleApi.writeScaleData(Constants.SBF72DeviceConfiguration.getUserDetectionLimits(),currentUnit,true,"SBF72");
							}
						}
					
					}});
            }
        });
	}
	
	
	 /**
	  * Flattens named sections into one list, with each section's header placed before its rows.
	  * With one section of three rows, positions are 0 for the header and 1 to 3 for the rows.
	  */
	 private class SeparatedListAdapter extends BaseAdapter {

			 
			 /**
			  * A LinkedHashMap keeps insertion order, which fixes the order in which sections are
			  * laid out by position.
			  */
			 public final Map<String,ListAdapter> sections = new LinkedHashMap<String,ListAdapter>();
			 
			 public final ArrayAdapter<String> headers;
			 
			 public final static int TYPE_SECTION_HEADER = 0;
			 
			 public SeparatedListAdapter(Context context) {
				 headers = new ArrayAdapter<String>(context,R.layout.list_header);
			 }
			 
			 public void addSection(String section, ListAdapter adapter) {
				 headers.add(section); 
				 sections.put(section, adapter);
			 }

			 /**
			  * Returns an empty list for a header, [sectionIndex, row] for a row, and null past
			  * the end. Example: position 2 gives [0, imperialUnitList[1]].
			  */
			 public List<Object> getItem(int position) {
				 int sectionnum = 0;
				 
				 List<Object> item = new ArrayList<Object>();
				 for (Object section : this.sections.keySet()) {
					 ListAdapter adapter = sections.get(section);
					 int size = adapter.getCount() + 1;
					 if (position == 0)
						 return item;

					 if (position < size) {
						 item.add(Integer.valueOf(sectionnum));
						 item.add(adapter.getItem(position - 1));
						 return item;
					 }

					 // otherwise jump into next section
					 position -= size;
					 sectionnum++;
				 }
				 return null;
			 }

			 /**
			  * Example: one section with three rows gives 3 + 1 = 4 positions.
			  */
			 public int getCount() {
				 
				 // total together all sections, plus one for each section header
				 int total = 0;
				 for(ListAdapter adapter : sections.values())
					 total += adapter.getCount() + 1;
				 
				 return total;
			 }

			 /**
			  * An ArrayAdapter reports one view type by default, so one section yields 2: type 0
			  * for headers and type 1 for rows.
			  */
			 public int getViewTypeCount() {
				 
				 // assume that headers count as one, then total all sections
				 int total = 1;
				 for(ListAdapter adapter : sections.values())
					 total += adapter.getViewTypeCount();
				 
				 return total;
			 }
			 
			 /**
			  * Row types are offset past the header type and the types of earlier sections, so
			  * different sections never share a type number.
			  */
			 public int getItemViewType(int position) {
				 
				 int type = 1;
				 
				 for(Object section : this.sections.keySet()) {
					 ListAdapter adapter = sections.get(section);
					 int size = adapter.getCount() + 1;
					 
					 if(position == 0) 
						 return TYPE_SECTION_HEADER;
					 
					 if(position < size) 
						 return type + adapter.getItemViewType(position - 1);
					 
					 // otherwise jump into next section
					 position -= size;
					 type += adapter.getViewTypeCount();
				 }
				 return -1;
			 }
			 
			 /**
			  * Header rows cannot be tapped, so the click listeners never receive position 0.
			  */
			 public boolean isEnabled(int position) {
				 return (getItemViewType(position) != TYPE_SECTION_HEADER);
			 }
			 
			/**
			 * Walks the sections, subtracting each section's size until the position falls inside
			 * one. The header is drawn from the headers adapter at the section index.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				 
				 int sectionnum = 0;
				 for (Object section : this.sections.keySet()) {
					 ListAdapter adapter = sections.get(section);
					 int size = adapter.getCount() + 1;
					 
					 if (position == 0) {
						 return headers.getView(sectionnum, convertView, parent);
					 }
					 
					 if (position < size) {
						 // Calls ListAdapter's four-argument getView with a row index that is
						 // relative to the section.
						 return adapter.getView(sectionnum, position - 1, convertView, parent);
					 }
					
					 // otherwise jump into next section
					 position -= size;
					 sectionnum++;
				 }
				 return null;
			 }

			 public long getItemId(int position) {
				 return position;
			 }

		}
	 
	 /**
	  * Its getView takes an extra section argument, so it is an overload, not the ArrayAdapter
	  * override, and is only reached through SeparatedListAdapter. It holds the list it was given,
	  * so rows added to imperialUnitList show after a notify.
	  */
	 private class ListAdapter extends ArrayAdapter<ImperialUnit> {
			private List<ImperialUnit> data = null;

			private LayoutInflater inflater = null;

			public ListAdapter(Context context, int textViewResourceId,
					List<ImperialUnit> objects) {
				super(context, textViewResourceId, objects);
				this.data = objects;
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			public View getView(int section,int position, View convertView,
					ViewGroup parent) {
				View vi = convertView;
				ImperialUnit unit = data.get(position);
				// ListView recycles views by item view type, so a convertView received here came
				// from a row, not a header, and already has the label and checkbox.
				if (vi == null) {
					vi = inflater.inflate(R.layout.list_item_new_checkbox, null);
				}
				
				TextView lblLanguageName = (TextView) vi.findViewById(R.id.lblLanguageName);
				CheckBox chkLanguage = (CheckBox) vi.findViewById(R.id.chkLanguage);
				
				
				
				
				lblLanguageName.setText(unit.getUnitName());
				chkLanguage.setChecked(unit.isChecked());
				

				return vi;

			}
			
		}
	 
	 /**
	  * One selectable row: the label text, the checked state and the unit code (0, 1 or 2)
	  * assigned in onGetScaleSetting.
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
	
	@Override
	public void finish() 
	{
		super.finish();
		// Set after the activity finishes through any path, including a disconnect.
		Constants.IS_NEW_TASK=true;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The connection check comes from BaseActivity. A null result is handled like a disconnect
		// event, which closes the SBF72 screens and finishes this one.
		mBleApi=checkConnectionStatus(this, "SBF72",mBleApi);
		if(mBleApi==null)
		{
			onDeviceDisconnected(new SBF72DeviceDisconnected());
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops BLE notifications while the screen is not in the foreground.
		BleApi.unRegisterForNotifications(this);
	}
	
}
