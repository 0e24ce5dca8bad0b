/*
 * Shows the newest non-deleted TermsOfSale text for the current language from the LegalInformation
 * table as HTML in a WebViews view. onCreate inflates the layout, sets up the toolbar, then
 * queries and loads the text. Any exception on that path is passed to CrashDialog and the activity
 * finishes instead of showing a broken screen.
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
 * TermsOfSales.java: This activity display the terms of sales information from local database.
 */

public class TermsOfSales extends BaseActivity {

    private WebViews termsOfSalesWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wraps inflation, view lookup and the database query, so a failure in any of them ends in
        // the crash dialog path.
        try {
            setContentView(R.layout.activity_terms_of_sales);
            displayToolbar();

            termsOfSalesWebView = (WebViews) findViewById(R.id.wvTermsofSales);

            selectTermsOfSaleData();
        } catch (Exception ex) {
            CrashDialog.addDetails(
                    TermsOfSales.this,
                    CrashDialog.getIntentExtraForCrashReportFile(
                            null,
                            getResources().getString(com.dalnenor.bleapi.R.string.app_name),
                            "", ex));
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

    private void selectTermsOfSaleData() {
        String terms = "";

        String[] columns = {"Info"};
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Culture is compared lowercased on both sides, so "DE" and "de" match; rows are sorted by
        // newest CreatedDate and limited to one.
        Cursor cursorTerms = database.query("LegalInformation", columns, "Lower(Culture)=? AND Type=? AND IsDeleted=?", new String[]{Constants.LANGUAGE.toLowerCase(), "TermsOfSale", "0"}, null, null, "CreatedDate DESC", "1");

        if (cursorTerms != null && cursorTerms.getCount() > 0) {
            cursorTerms.moveToFirst();

            // With the limit of one row this appends a single Info value; no matching row leaves
            // terms empty, which loads a blank page.
            while (!cursorTerms.isAfterLast()) {
                terms = terms + cursorTerms.getString(cursorTerms.getColumnIndex("Info"));
                cursorTerms.moveToNext();
            }

            cursorTerms.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        // Loads the stored string as HTML with no base URL.
        termsOfSalesWebView.loadDataWithBaseURL(null, terms, "text/html", "utf-8", null);
        termsOfSalesWebView.setBackgroundColor(Color.TRANSPARENT);
        termsOfSalesWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void finish() {
        // Set on every finish, as in the other screens of this package.
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
