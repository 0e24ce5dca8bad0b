/*
 * Screen that fetches the current-language terms-of-sale text from the LegalInformation table and
 * displays it as HTML in a web view. onCreate inflates the layout, builds the toolbar, finds the
 * web view and then calls selectTermsOfSaleData, which writes into that view, so the lookup must
 * come first. An exception anywhere in that sequence is sent to CrashDialog with the app name
 * before the screen closes. finish always sets the shared Constants.IS_NEW_TASK flag.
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

public class TermsOfSales extends BaseActivity {

    private WebViews termsOfSalesWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_terms_of_sales);
            displayToolbar();
            termsOfSalesWebView = findViewById(R.id.wvTermsofSales);
            selectTermsOfSaleData();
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
        // Back is the only button with behaviour; it calls onBackPressed.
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
        String strTitle = getResources().getString(com.dalnenor.bleapi.R.string.menu_lbl_Privacy);
        objToolbarManagement.showToolbar(this, toolbar, true, true, true, strTitle, false, false, objCallBack);
    }
    private void selectTermsOfSaleData() {
        String termsOfSaleData = "";
        // Lower-casing Culture in SQL and the language in Java makes the match ignore case, so
        // "DE" and "de" match. Deleted rows are excluded by binding IsDeleted to "0".
        String strWhereClause = "Lower(Culture)=? AND Type=? AND IsDeleted=?";
        String[] strArrayWhere = new String[]{Constants.LANGUAGE.toLowerCase(), "TermsOfSale", "0"};
        // With CreatedDate DESC and a limit of one, only the newest row of type TermsOfSale is
        // returned, and the loop runs once or not at all.
        Cursor termsOfSaleCursor = DatabaseManager.getInstance().openDatabase().query("LegalInformation", new String[]{"Info"}, strWhereClause, strArrayWhere, null, null, "CreatedDate DESC", "1");

        if (termsOfSaleCursor != null && termsOfSaleCursor.getCount() > 0) {
            termsOfSaleCursor.moveToFirst();
            while (!termsOfSaleCursor.isAfterLast()) {
                termsOfSaleData += termsOfSaleCursor.getString(termsOfSaleCursor.getColumnIndex("Info"));
                termsOfSaleCursor.moveToNext();
            }
            termsOfSaleCursor.close();
        }
        // Runs on both the found and the not-found path, matching the openDatabase call.
        DatabaseManager.getInstance().closeDatabase();
        // When no row exists the text is empty and is still passed through getHtmlData. The
        // transparent background keeps the layout visible behind the HTML.
        termsOfSalesWebView.loadDataWithBaseURL(null, new Utilities().getHtmlData(termsOfSaleData), "text/html", "utf-8", null);
        termsOfSalesWebView.setBackgroundColor(Color.TRANSPARENT);
        termsOfSalesWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void finish() {
        // Also runs when onCreate catches an exception, so the flag is set in that case too.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
