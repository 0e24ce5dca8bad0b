/*
 * Builds the more menu as one list of three sections with blank headers, and turns a tap on a row
 * into the matching screen or web link. onActivityCreated fills three item lists from string
 * resources, wraps each in a ListAdapter and joins them in SeparatedListAdapter, which maps a flat
 * list position to either a header or a pair of section index and item. The click listener passes
 * the tapped item's text to startActivity(String), which compares it with the same string
 * resources to pick the target, so the texts added by the fill methods and the texts compared
 * there must stay in step. onResume refills the lists in place when Constants.IS_LANGUAGE is set
 * and reads the rate-app link once.
 */
package com.cydezo.healthcoach.more;

import com.cydezo.export.Export;

import com.cydezo.common.legalInformation.TermsOfSales;

import com.cydezo.common.legalInformation.TermsOfUse;

import com.cydezo.common.legalInformation.PrivacyPolicy;

import com.cydezo.common.legalInformation.Disclaimer;

import com.cydezo.common.legalInformation.AboutUs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class MoreListViewFragment.
 */
public class MoreListViewFragment extends Fragment {
	
	/** The view. */
	private View layout;
	
	/** The separated list adapter. */
	private SeparatedListAdapter separatedListAdapter;
	
	/** The list adapter about. */
	private ListAdapter listAboutAdapter;
	
	/** The list adapter info. */
	private ListAdapter listInfoAdapter;
	
	/** The list adapter more. */
	private ListAdapter listMoreAdapter;
	
	/** The list view. */
	private ListView listView;
	
	/** The section list. */
	private List<String> sectionList = new ArrayList<String>();
	
	/** The about item list. */
	private List<ListItem> aboutItemList = new ArrayList<ListItem>();
	
	/** The info item list. */
	private List<ListItem> infoItemList = new ArrayList<ListItem>();
	
	/** The more item list. */
	private List<ListItem> moreItemList = new ArrayList<ListItem>();
	
	/** The tag. */
    private String TAG = "MoreListViewFragment" ;
    
    /** The counter. */
    private int counter = 0;
    
    /** The m is view initiated. */
    private boolean mIsViewInitiated = false;
    
    /** The app link. */
    private String rateApplink = "";
    
    /** The Common data helper. */
    private CommonDataHelper commonDataHelper;

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. When it is reused it may still be
		// attached to the previous container, and a view can have only one parent, so it is
		// detached before it is returned.
		if(layout == null){
			layout = inflater.inflate(R.layout.fragment_more_listview, container, false);
		}else {
			if(layout.getParent() != null){
				((ViewGroup) layout.getParent()).removeView(layout);
			}
		}
		return layout;
	}
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// This check helps us to reserve resources to be reloaded in case we have this fragment already initiated
		if (!mIsViewInitiated) {			
				// The flag limits building the lists, adapters and click listener to the first
				// call for this fragment instance; later calls only reapply the toolbar change.
				mIsViewInitiated = true;
				// Section names become both header entries and keys of a LinkedHashMap, so they
				// must differ. Three distinct blank names keep the headers empty while giving each
				// section its own key; equal names would make a later put replace the earlier
				// section.
				sectionList.add("");
				sectionList.add(" ");
				sectionList.add("  ");
				getAboutList();
				getInfoDetailsList();
				getMoreDetailsList();
				listAboutAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, aboutItemList);
				listInfoAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, infoItemList);
				listMoreAdapter = new ListAdapter(getActivity(), R.layout.list_item_new, moreItemList);
				separatedListAdapter = new SeparatedListAdapter(getActivity());
				
				// counter pairs each name with an adapter in list order: 0 about, 1 info, 2 more.
				// The map's insertion order then fixes the display order.
				for (String sectionName : sectionList) {
					if(counter == 0){
						separatedListAdapter.addSection(sectionName, listAboutAdapter);
					}else if(counter == 1){
						separatedListAdapter.addSection(sectionName, listInfoAdapter);
					}else if(counter == 2){
						separatedListAdapter.addSection(sectionName, listMoreAdapter);
					}
					counter++;
				}
				// The list is looked up through the activity's view hierarchy, which requires the
				// layout returned by onCreateView to be attached by this point.
				listView = (ListView) getActivity().findViewById(R.id.list);
				listView.setAdapter(separatedListAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			           @Override
			           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        	   // With 4 about, 3 info and 4 more rows, positions 0, 5 and 9 are
			        	   // headers. getItem(6) returns [1, first info item]. A header position
			        	   // returns an empty list, which the size check skips.
			        	   List<Object> item = separatedListAdapter.getItem(position);      
									   
					  if(item.size() > 0){
			               // Element 0 is the section index and element 1 the ListItem; only its
			               // text decides what happens.
			               int section = (Integer) item.get(0);      
			               ListItem listItem = (ListItem) item.get(1);
			               Log.d(TAG, "Section: "+section+", Position: "+position+", Text: "+listItem.text);
			               startActivity(listItem.text);
			             }
			           }
			         });
		}
		// Runs on every call, outside the one-time block above.
		handleToolbar();
	}
	
	/**
	 * Handle toolbar.
	 */
	private void handleToolbar() {
		// The toolbar belongs to the activity layout; its info icon is hidden while this menu is
		// shown.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);		
		ImageView infoButton = (ImageView) toolbar.findViewById(R.id.ivInfo);
		infoButton.setVisibility(View.GONE);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		// Each ListAdapter holds the very list object that the fill methods clear and refill.
		// Because of this, notifying the adapters is enough to show texts in the new language. The
		// adapters exist by now because onActivityCreated runs before onResume.
		if(Constants.IS_LANGUAGE){
			getAboutList();
			getInfoDetailsList();
			getMoreDetailsList();
			listAboutAdapter.notifyDataSetChanged();
			listInfoAdapter.notifyDataSetChanged();
			listMoreAdapter.notifyDataSetChanged();
			separatedListAdapter.notifyDataSetChanged();
		}
		// The rate app link is read from the stored configuration
		 if(commonDataHelper==null){
	            commonDataHelper = new CommonDataHelper(getActivity());
	            rateApplink = commonDataHelper.getRateAppValue("RateAppConfig", "AndroidRateAppLink");
	        }
	}

	 /**
 	 * Start activity.
 	 *
 	 * @param listItem the list item
 	 */
 	private void startActivity(String listItem) {
		   // The tapped text is matched against freshly resolved resource strings. If the lists
		   // still held texts from another language, no branch would match and the tap would do
		   // nothing. Every matching branch sets the shared IS_NEW_TASK flag first.
		   if(getResources().getString(R.string.MoreScreen_Menu_Synchronization).equals(listItem)){
			   Constants.IS_NEW_TASK = true;
			   startActivity(new Intent(getActivity(), SynchronizationFragment.class));
		   }else if(getResources().getString(R.string.MoreScreen_Menu_About).equals(listItem)){
			   Constants.IS_NEW_TASK = true;
			   startActivity(new Intent(getActivity(), AboutUs.class));	
		   }else if(getResources().getString(R.string.MoreScreen_Menu_Export).equals(listItem)){
			   Constants.IS_NEW_TASK = true;
			   startActivity(new Intent(getActivity(), Export.class));
		   }else if(getResources().getString(R.string.MoreScreen_Menu_RateApp).equals(listItem)){
			   Constants.IS_NEW_TASK = true;
			   // Without connectivity an alert is shown. With connectivity, a null or empty link
			   // does nothing, and any exception from opening it is only logged.
			   if(haveInternet()){
		   			try{
		   				Log.d(TAG, "App Link : "+rateApplink);
		   				if(rateApplink != null && rateApplink.length() > 0){
		   					startGooglePlay(rateApplink);
		   				}
		   			}catch(Exception e){
		   				Log.d(TAG, "Unable to launch Google Play");
		   			}
		   		}
		   		else{
		   			showError(getResources().getString(R.string.Warning_NoInternet));
		   		}
		   }else if(getResources().getString(R.string.app_tour).equals(listItem)){
			  	   Constants.IS_NEW_TASK = true;
				   // The app tour is started with an action constant and a relative URL as extras.
				   Intent intent = new Intent(getActivity(), AppTour.class);
		    	   intent.putExtra("ACTION", AppTour.ACTION_REDIRECT_TO_TABACTIVITY);
		    	   intent.putExtra("ACTION_URL", "instructionstart/");
		    	   startActivity(intent);
		   }else if(getResources().getString(R.string.Btn_Send_Feedback).equals(listItem)){
				Constants.IS_NEW_TASK = true;
			   // The feedback row opens Imprint.
			   startActivity(new Intent(getActivity(), Imprint.class));
		   }else if(getResources().getString(R.string.MoreMenu_SecondSection_second).equals(listItem)){
			   	Constants.IS_NEW_TASK = true;
			    startActivity(new Intent(getActivity(), PrivacyPolicy.class));
		   }else if(getResources().getString(R.string.MoreMenu_SecondSection_third).equals(listItem)){
			   	Constants.IS_NEW_TASK = true;
			    startActivity(new Intent(getActivity(), TermsOfUse.class));
		   }else if(getResources().getString(R.string.MoreMenu_SecondSection_fourth).equals(listItem)){	
			    Constants.IS_NEW_TASK = true;
			    startActivity(new Intent(getActivity(), TermsOfSales.class));
		   }else if(getResources().getString(R.string.MoreMenu_SecondSection_fifth).equals(listItem)){
			   	Constants.IS_NEW_TASK = true;
			    startActivity(new Intent(getActivity(), Disclaimer.class));
		   }else if(getResources().getString(R.string.MoreMenu_SecondSection_sixth).equals(listItem)){			
			   	Constants.IS_NEW_TASK = true;
			    // This row opens a fixed web page through the same view-intent helper, after the
			    // same connectivity check.
			    if(haveInternet()){
			   		try {
						startGooglePlay("http://vendor.example/web/de/service/faq/faq.php");
					} catch (Exception e) {
						e.printStackTrace();
					}
			   	}
			   	else{
			   		showError(getResources().getString(R.string.Warning_NoInternet));
			   	}
		   	}
		   }
	
	/**
	 * Start google play.
	 *
	 * @param appDetails the app details
	 */
	private void startGooglePlay(String appDetails) {
		// Any URI is opened with ACTION_VIEW by whichever installed app handles it; a toast is
		// shown when none does.
		Uri uri = Uri.parse(appDetails);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(uri);

	    if (startMyActivity(intent) == false) 
	    	Toast.makeText(getActivity(), "Could not open Android market, please install the market app." , Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Start my activity.
	 *
	 * @param intent the intent
	 * @return true, if successful
	 */
	private boolean startMyActivity(Intent intent)
	{
	    // Only ActivityNotFoundException is turned into false. Other exceptions reach the caller,
	    // and startActivity(String) catches them.
	    try {
	       startActivity(intent);
	    } catch (ActivityNotFoundException activityException) {
	        return false;
	    }

	    return true;
	}
	
	/**
	 * Fills the about list.
	 */
	private void getAboutList(){
		// The list is cleared first so repeated calls from onResume don't duplicate rows. Guests
		// get no synchronization row, so the about section has 3 rows and the next header moves
		// from position 5 to 4.
		aboutItemList.clear();
		ListItem listItem = new ListItem();
		if(!Constants.IS_GUEST){
			listItem.text = getResources().getString(R.string.MoreScreen_Menu_Synchronization);
			aboutItemList.add(listItem);
		}
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreScreen_Menu_About);
		aboutItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreScreen_Menu_Export);
		aboutItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreScreen_Menu_RateApp);
		aboutItemList.add(listItem);
	}
	
	/**
	 * Fills the info details list.
	 */
	private void getInfoDetailsList(){
		// Cleared and refilled in place for the same reason as the about list. The order here sets
		// the row order of the second section.
		infoItemList.clear();
		ListItem listItem = new ListItem();
		listItem.text = getResources().getString(R.string.Btn_Send_Feedback);
		infoItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreMenu_SecondSection_sixth);
		infoItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.app_tour);
		infoItemList.add(listItem);
	}
	
	/**
	 * Fills the more details list.
	 */
	
	private void getMoreDetailsList(){
		// Four legal-information rows form the third section, in this order.
		moreItemList.clear();
		ListItem listItem;
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreMenu_SecondSection_second);
		moreItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreMenu_SecondSection_third);
		moreItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreMenu_SecondSection_fourth);
		moreItemList.add(listItem);
		
		listItem = new ListItem();
		listItem.text = getResources().getString(R.string.MoreMenu_SecondSection_fifth);
		moreItemList.add(listItem);
	}
	
	/**
	 * haveInternet will check internet connection is available or not.
	 *
	 * @return result
	 */
	public boolean haveInternet()
	{
		boolean result = false;
	    // The result is true only when an active network exists and reports itself connected. When
	    // there is no active network, netInfo is null and the result is false.
	    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo(); 
	    if(netInfo != null && netInfo.isConnected())
	    {
	    	result = true;
	    }
		return result;			        
	}
	
	/**
	 * Show error.
	 *
	 * @param msg the msg
	 */
	private void showError(String msg) {
		// A single OK button only dismisses the alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Alert_Header);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.Btn_Ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The Class SeparatedListAdapter.
	 */
	private class SeparatedListAdapter extends BaseAdapter {
		
		/** The Constant TYPE_SECTION_HEADER. */
		public static final int TYPE_SECTION_HEADER = 0;    
	    
    	/** The headers. */
    	public final ArrayAdapter<String> headers;
	    
    	/** The sections. */
    	public final Map<String,ListAdapter> sections = new LinkedHashMap<String,ListAdapter>();     

	    /**
	     * Instantiates a new separated list adapter.
	     *
	     * @param context the context
	     */
		public SeparatedListAdapter(Context context) {         
			// The header adapter holds the section names in the same order as the sections map.
			// getView indexes it by section number, so both must be filled together through
			// addSection.
			headers = new ArrayAdapter<String>(context, R.layout.list_header);
		}          
	  
		/**
		 * Adds the section.
		 *
		 * @param section the section
		 * @param adapter the adapter
		 */
		public void addSection(String section, ListAdapter adapter) {         
			// Reusing an existing name would replace that section's adapter in the map while still
			// adding a second header entry.
			headers.add(section);         
			sections.put(section, adapter);     
		}          
	  
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public List<Object> getItem(int position) {       
			// total is the flat position where the current section's header sits; each section
			// takes one header row plus its items.
			int total = 0;
			int sectionnum = 0;
			List<Object> datas = new ArrayList<>();
			for (Object section : this.sections.keySet()) {         
				ListAdapter adapter = sections.get(section);         
				int size = adapter.getCount() + 1;                          
				if (position == total){             
					return datas;
				}                 
				if (position < total + size){           
					datas.add(sectionnum);
					// Subtracting total and 1 turns the flat position into an index within the
					// section, past its header. Example: position 6 with total 5 gives item 0.
					datas.add(adapter.getItem(position - total - 1));
					return datas;
				}                          
				total += size;     
				sectionnum++;
			}         
			// Reached only for a position at or beyond getCount().
			return null;     
		}          
	  
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {         
			// With 4, 3 and 4 items this is (4+1)+(3+1)+(4+1) = 14 rows.
			int total = 0;  
			for (ListAdapter adapter : this.sections.values())             
				total += adapter.getCount() + 1;         
				return total;     
		}          
	  
		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getViewTypeCount()
		 */
		@Override     
		public int getViewTypeCount() {         
			// One type is for headers, plus each section's own types. Three ListAdapters with one
			// type each give 4.
			int total = 1;         
			for (ListAdapter adapter : this.sections.values())             
				total += adapter.getViewTypeCount();         
				return total;     
		}    
	  
		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItemViewType(int)
		 */
		@Override     
		public int getItemViewType(int position) {         
			// Type 0 is reserved for headers. Each section's types are shifted by the types of
			// earlier sections, so sections never share a type. Past the end the result is -1.
			int type = 1;         
			for (Object section : this.sections.keySet()) {             
				ListAdapter adapter = sections.get(section);             
				int size = adapter.getCount() + 1;                              
				if (position == 0) return TYPE_SECTION_HEADER;             
				if (position < size) return type + adapter.getItemViewType(position - 1);                              
				position -= size;             
				type += adapter.getViewTypeCount();         
			}         
			return -1;     
		}          
	  
		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#isEnabled(int)
		 */
		@Override     
		public boolean isEnabled(int position) {         
			// Header rows are disabled, so the list does not treat them as clickable.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);     
		}          
	  
		 /* (non-Javadoc)
 		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
 		 */
 		@Override     
		 public View getView(int position, View convertView, ViewGroup parent) {         
			 int sectionnum = 0;         
			 for (Object section : this.sections.keySet()) {             
				 ListAdapter adapter = sections.get(section);             
				 int size = adapter.getCount() + 1;                              
				 // The header view is taken from the header adapter by section number. Item rows
				 // go to the section adapter's four-argument getView with the index within the
				 // section.
				 if (position == 0) return headers.getView(sectionnum, convertView, parent);             
				 if (position < size) return adapter.getView(sectionnum, position - 1, convertView, parent);                              
				 position -= size;             
				 sectionnum++;         
			 }         
			 return null;     
		 }          
	  
		 /* (non-Javadoc)
 		 * @see android.widget.Adapter#getItemId(int)
 		 */
 		@Override     
		 public long getItemId(int position) {         
			 // The flat position doubles as the id.
			 return position;    
		 }
    }
	  
	/**
	  * The Class ListAdapter.
	  */
	 private class ListAdapter extends ArrayAdapter<ListItem> {
	      
      	/** The inflater. */
      	private LayoutInflater inflater;
	      
      	/** The data. */
      	private List<ListItem> data;
	      
      	/**
	      * Instantiates a new list adapter.
	      *
	      * @param context the context
	      * @param resource the resource
	      * @param data the data
	      */
	     public ListAdapter(Context context, int resource, List<ListItem> data) {
	         // The same list is given to ArrayAdapter, so its count follows the in-place clear and
	         // refill. data keeps that reference for building rows.
	         super(context, resource, data);
	         this.data = data;
	         // The inflater comes from the host activity, so this adapter must be created while
	         // the fragment is attached.
	         inflater  = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     }
	      
	     /**
	      * Creates the row view for an item of a section; a new view is inflated for every row.
	      *
	      * @param section the section index
	      * @param position the position within the section
	      * @param convertView the view to reuse
	      * @param parent the parent
	      * @return the row view
	      */
	     public View getView(int section, int position, View convertView, ViewGroup parent) {
	    	 // position is already relative to the section, header excluded.
	    	 final ListItem listItem = data.get(position);
	         final ViewHolder viewHolder;
	         convertView = inflater.inflate(R.layout.list_item_new, null);
	         viewHolder = new ViewHolder();
	         viewHolder.txtListItem = (TextView) convertView.findViewById(R.id.txtItemTextNew);
	         convertView.setTag(viewHolder);
	         
	         viewHolder.txtListItem.setText(listItem.text);
	         
	         return convertView;
	     }        
	 }
	 
	 /**
 	 * The Class ViewHolder.
 	 */
	 private class ViewHolder {
      	
      	/** The txt list item. */
      	public  TextView txtListItem;
	 }
	 
	 /**
 	 * The Class ListItem.
 	 */
 	private class ListItem {
	     
     	/** The text. */
     	public String text;
     	
	 }
}
