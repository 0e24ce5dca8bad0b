/*
 * Screen that reads the disclaimer text for the current language from the local LegalInformation
 * table and shows it as HTML in a web view. onCreate sets the layout and toolbar, then looks up
 * the web view before selectDisclaimerData fills it, so that order must hold. Any exception during
 * setup is passed to CrashDialog together with the app name, and the screen closes. Every exit
 * through finish sets the shared Constants.IS_NEW_TASK flag.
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

public class Disclaimer extends BaseActivity {
    private WebViews disclaimerWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_disclaimer);
            displayToolbar();
            disclaimerWebView = findViewById(R.id.wvDisclaimer);
            selectDisclaimerData();
        }
        catch (Exception ex)
        {
            CrashDialog.addDetails(this, CrashDialog.getIntentExtraForCrashReportFile(null, getResources().getString(com.dalnenor.bleapi.R.string.app_name), "", ex));
            finish();
        }
    }
    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarHome);
        ToolbarManagement objToolbarManagement = new ToolbarManagement(this);
        // Only the back button acts here; the info and save callbacks are left empty.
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
        String strTitle = getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_disclaimer);
        objToolbarManagement.showToolbar(this, toolbar, true, true, true, strTitle, false, false, objCallBack);
    }
    private void selectDisclaimerData() {
        String disclaimerData = "";
        // Culture is lower-cased in SQL and the language is lower-cased in Java, so the match
        // ignores case: a language of "DE" matches a row stored as "de". IsDeleted is bound as the
        // string "0".
        String strWhereClause = "Lower(Culture)=? AND Type=? AND IsDeleted=?";
        String[] strArrayWhere = new String[]{Constants.LANGUAGE.toLowerCase(), "Disclaimer", "0"};
        // Rows are ordered by CreatedDate descending with a limit of one, so only the newest
        // matching row is read and the loop below runs at most once.
        Cursor disclaimerCursor = DatabaseManager.getInstance().openDatabase().query("LegalInformation", new String[]{"Info"}, strWhereClause, strArrayWhere, null, null, "CreatedDate DESC", "1");

        if (disclaimerCursor != null && disclaimerCursor.getCount() > 0) {
            disclaimerCursor.moveToFirst();
            while (!disclaimerCursor.isAfterLast()) {
                disclaimerData += disclaimerCursor.getString(disclaimerCursor.getColumnIndex("Info"));
                disclaimerCursor.moveToNext();
            }
            disclaimerCursor.close();
        }
        // This runs whether or not a row was found, which balances the openDatabase call above.
        DatabaseManager.getInstance().closeDatabase();
        // With no matching row the text stays empty, and it still goes through getHtmlData. The
        // transparent background lets the layout show behind the page.
        disclaimerWebView.loadDataWithBaseURL(null, new Utilities().getHtmlData(disclaimerData), "text/html", "utf-8", null);
        disclaimerWebView.setBackgroundColor(Color.TRANSPARENT);
        disclaimerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void finish() {
        // The crash path in onCreate also comes through here, so the flag is set even when setup
        // failed.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
