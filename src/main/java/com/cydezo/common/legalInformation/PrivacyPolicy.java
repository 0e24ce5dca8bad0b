/*
 * Screen that looks up the newest privacy-policy entry for the current language in the
 * LegalInformation table and renders it as HTML in a web view. onCreate sets the layout, builds
 * the toolbar, finds the web view and only then calls selectPrivacyPolicyData, which needs that
 * view. If any step throws, the exception is reported through CrashDialog with the app name and
 * the activity finishes. Every exit through finish sets Constants.IS_NEW_TASK.
 */
package com.cydezo.common.legalInformation;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.CrashDialog;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.extendedControls.WebViews;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

public class PrivacyPolicy extends BaseActivity  {
    private WebViews privacyPolicyWebView = null;
    /**
     * Assigned in displayToolbar and null until onCreate reaches that call.
     */
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_privacy_policy);
            displayToolbar();
            privacyPolicyWebView = findViewById(R.id.wvPrivacyPolicy);
            selectPrivacyPolicyData();
        }
        catch (Exception ex)
        {
            CrashDialog.addDetails(this, CrashDialog.getIntentExtraForCrashReportFile(null, getResources().getString(com.dalnenor.bleapi.R.string.app_name), "", ex));
            finish();
        }
    }

    private void displayToolbar() {
         toolbar = findViewById(R.id.toolbarHome);
        ToolbarManagement objToolbarManagement = new ToolbarManagement(this);
        // Back calls onBackPressed; the info and save handlers do nothing on this screen.
        ToolBarClickCallBack objCallBack = new ToolBarClickCallBack() {
            @Override
            public void clickBackButton() {
                onBackPressed();
            }

            @Override
            public void clickInfoButton() {

            }

            @Override
            public void clickSaveButton() {

            }
        };
        String strTitle = getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_imprint);
        objToolbarManagement.showToolbar(this, toolbar, true, true, true, strTitle, false, false, objCallBack);
    }
    private void selectPrivacyPolicyData() {
        String privacyPolicyData = "";
        // The comparison is case-insensitive because both sides are lower-cased, one in SQL and
        // one in Java. Only rows whose IsDeleted equals "0" are read.
        String strWhereClause = "Lower(Culture)=? AND Type=? AND IsDeleted=?";
        String[] strArrayWhere = new String[]{Constants.LANGUAGE.toLowerCase(), "PrivacyPolicy", "0"};
        // Sorting by CreatedDate descending with a limit of "1" returns at most the latest row, so
        // the loop concatenates at most one value.
        Cursor privacyPolicyCursor = DatabaseManager.getInstance().openDatabase().query("LegalInformation", new String[]{"Info"}, strWhereClause, strArrayWhere, null, null, "CreatedDate DESC", "1");

        if (privacyPolicyCursor != null && privacyPolicyCursor.getCount() > 0) {
            privacyPolicyCursor.moveToFirst();
            while (!privacyPolicyCursor.isAfterLast()) {
                privacyPolicyData += privacyPolicyCursor.getString(privacyPolicyCursor.getColumnIndex("Info"));
                privacyPolicyCursor.moveToNext();
            }
            privacyPolicyCursor.close();
        }
        // Called even when the query returned nothing, pairing with openDatabase above.
        DatabaseManager.getInstance().closeDatabase();
        // An empty result still loads the output of getHtmlData for empty text. The page is drawn
        // on a transparent background, so the layout behind it shows through.
        privacyPolicyWebView.loadDataWithBaseURL(null, new Utilities().getHtmlData(privacyPolicyData), "text/html", "utf-8", null);
        privacyPolicyWebView.setBackgroundColor(Color.TRANSPARENT);
        privacyPolicyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void finish() {
        // Reached from both normal closing and the crash path in onCreate.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
