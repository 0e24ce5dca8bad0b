/*
 * Shows the newest non-deleted TermsOfUse text for the current language from the LegalInformation
 * table as HTML in a WebViews view. onCreate builds the layout and toolbar and loads the text. An
 * exception there goes to CrashDialog, and the activity then finishes.
 */
package com.cydezo.healthcoach.more;

import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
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
 * TermsOfUse.java: This activity display the terms of use information from
 * local database.
 */

public class TermsOfUse extends BaseActivity {

	private WebViews termsOfUseWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Covers inflation, view lookup and the query, so a failure in any step ends in the crash
		// dialog path.
		try {
			setContentView(R.layout.activity_terms_of_use);
			displayToolbar();
			termsOfUseWebView = (WebViews) findViewById(R.id.wvTermsofUse);

			selectTermsOfUseData();

		} catch (Exception ex) {
			CrashDialog.addDetails(
					TermsOfUse.this,
					CrashDialog.getIntentExtraForCrashReportFile(
							null,
							getResources().getString(
									com.dalnenor.bleapi.R.string.app_name), "", ex));
			finish();
		}
	}

	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);
		TextView tvSaveOrNext = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSaveOrNext.setVisibility(View.GONE);
	}

	private void selectTermsOfUseData() {

		String terms = "";

		String[] columns = { "Info" };
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Culture is compared lowercased on both sides; rows are sorted by newest CreatedDate with
		// a limit of one.
		Cursor cursorTerms = database.query("LegalInformation",
				columns, "Lower(Culture)=? AND "
						+ "Type=? AND "
						+ "IsDeleted=?", new String[] {
						Constants.LANGUAGE.toLowerCase(),
						"TermsOfUse", "0" }, null, null,
				"CreatedDate DESC", "1");

		if (cursorTerms != null && cursorTerms.getCount() > 0) {

			cursorTerms.moveToFirst();

			// Appends at most one Info value because of the limit; no match leaves terms empty and
			// the page blank.
			while (!cursorTerms.isAfterLast()) {

				terms = terms
						+ cursorTerms.getString(cursorTerms
								.getColumnIndex("Info"));

				cursorTerms.moveToNext();
			}

			cursorTerms.close();

		}
		DatabaseManager.getInstance().closeDatabase();

		// Loads the stored string as HTML with no base URL.
		termsOfUseWebView.loadDataWithBaseURL(null, terms, "text/html",
				"utf-8", null);
		termsOfUseWebView.setBackgroundColor(Color.TRANSPARENT);
		termsOfUseWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

	}

	@Override
	public void finish() {
		// Set on every finish before the activity closes.
		Constants.IS_NEW_TASK = true;
		super.finish();
	}
}
