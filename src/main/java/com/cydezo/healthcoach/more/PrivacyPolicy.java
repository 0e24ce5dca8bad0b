/*
 * Shows the newest non-deleted privacy policy for the current language, read from the
 * LegalInformation table, as HTML in a transparent web view under a stripped-down toolbar. Any
 * exception during setup is reported through CrashDialog and closes the activity. Closing always
 * sets the shared IS_NEW_TASK flag.
 */
package com.cydezo.healthcoach.more;

import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.util.CrashDialog;

import de.elmetix.healthcoach.R;
import de.elmetix.healthcoach.WebViews;

/**
 * The Class PrivacyPolicy.
 */
public class PrivacyPolicy extends BaseActivity {

	/** The privacy policy web view. */
	private WebViews privacyPolicyWebView = null;

	/* (non-Javadoc)
	 * @see com.cydezo.util.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// An error in layout, toolbar lookup or the database query is caught here. The crash
		// details are recorded and the activity finishes instead of showing a partial screen.
		try{
			setContentView(R.layout.activity_privacy_policy);		
			displayToolbar();
			privacyPolicyWebView = (WebViews) findViewById(R.id.wvPrivacyPolicy);
			selectPrivacyPolicyData();
		}catch (Exception e) {
			CrashDialog.addDetails(this, CrashDialog.getIntentExtraForCrashReportFile(null, getResources().getString(com.dalnenor.bleapi.R.string.app_name), "", e));
			finish();
		}

	}
	
	/**
	 * Display toolbar.
	 */
	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		
		ImageView infoButton = (ImageView) toolbar.findViewById(R.id.ivInfo);
		infoButton.setVisibility(View.GONE);
		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}
	
	/**
	 * Select privacy policy data.
	 */
	private void selectPrivacyPolicyData() {
		DatabaseManager databaseManager=DatabaseManager.getInstance();
		SQLiteDatabase database=databaseManager.openDatabase();
		String columnArraySV[]={"Info"};
		// Both the stored culture and Constants.LANGUAGE are lowercased, so the match ignores
		// case. IsDeleted must equal 0.
		String selectionSV = "Lower(Culture)=? AND Type=? AND IsDeleted=?";
		final String[] selectionArgsSV = {Constants.LANGUAGE.toLowerCase(), "PrivacyPolicy", "0"};
		// Newest CreatedDate first with limit 1 means at most one row, the latest policy.
		final String orderBySV = "CreatedDate DESC";
		final String limitSV = "1";
		Cursor privacyPoliciesCursor = database.query("LegalInformation", columnArraySV, selectionSV, selectionArgsSV, null, null, orderBySV, limitSV);

		String message = "";
		// With no matching row the message stays empty and the web view shows a blank page.
		if(privacyPoliciesCursor != null && privacyPoliciesCursor.getCount() > 0){
			privacyPoliciesCursor.moveToFirst();
			while (!privacyPoliciesCursor.isAfterLast()) {
				message = message + privacyPoliciesCursor.getString(privacyPoliciesCursor.getColumnIndex("Info"));			
				privacyPoliciesCursor.moveToNext();
			}
			privacyPoliciesCursor.close();
		}

		// Pairs with the openDatabase call above and comes after the cursor is closed.
		DatabaseManager.getInstance().closeDatabase();
		
		privacyPolicyWebView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
		// A fully transparent background lets the activity background show behind the text.
		privacyPolicyWebView.setBackgroundColor(0x00000000);
		privacyPolicyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public void finish() {
		// Set on every finish, including the error path in onCreate.
		Constants.IS_NEW_TASK = true;
		super.finish();
	}
}
