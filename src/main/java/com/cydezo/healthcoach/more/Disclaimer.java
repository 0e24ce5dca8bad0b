/*
 * Shows disclaimer HTML stored in the local database. onCreate inflates the layout, trims the
 * toolbar, finds the WebViews view and then loads the text. Any exception during this setup is
 * sent to CrashDialog, and the activity is closed.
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
 * 'Disclaimer' is the Activity class, which is used to display the disclaimer information
 * to user.
 *
 */
public class Disclaimer extends BaseActivity {

    private WebViews disclaimerWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, view lookup and the database query all run inside this try, so a missing view or
        // a failing query ends in a crash report instead of an uncaught exception.
        try {
            setContentView(R.layout.activity_disclaimer);
            displayToolbar();
            disclaimerWebView = (WebViews) findViewById(R.id.wvDisclaimer);
            selectDisclaimerData();
        } catch (Exception e) {
            // The app name shown in the report comes from the string resources of the BLE API
            // module, not from this app's R.
            CrashDialog.addDetails(this, CrashDialog.getIntentExtraForCrashReportFile(null,
                    getResources().getString(com.dalnenor.bleapi.R.string.app_name), "", e));
            this.finish();
        }
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    /**
     * Reads the newest non-deleted Disclaimer row from LegalInformation whose Culture matches
     * Constants.LANGUAGE, ignoring case. The limit "1" means the loop runs at most once. When no
     * row matches, the view loads an empty string and shows nothing.
     */
    private void selectDisclaimerData() {
        String[] columns = {"Info"};
        SQLiteDatabase sqliteDB = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqliteDB.query("LegalInformation", columns,
                "Lower(Culture)=? AND Type=? AND IsDeleted=?", new String[]{Constants.LANGUAGE.toLowerCase(),"Disclaimer","0"},
                null, null, "CreatedDate DESC", "1");

        String disclaimerInfo = "";
        if (cursor != null && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                disclaimerInfo += cursor.getString(cursor.getColumnIndex("Info"));
                cursor.moveToNext();
            }
            cursor.close();
        }
        // The database is closed whether or not a row was found, so each openDatabase call is
        // paired with one close.
        DatabaseManager.getInstance().closeDatabase();

        // A null base URL means relative links in the HTML have no base to resolve against.
        disclaimerWebView.loadDataWithBaseURL(null, disclaimerInfo, "text/html", "utf-8", null);
        // Transparent, so the layout's background shows behind the HTML.
        disclaimerWebView.setBackgroundColor(Color.TRANSPARENT);

        // Render the transparent WebView with a software layer.
        disclaimerWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * <h1>finish</h1>
     * <p> sets Constants.IS_NEW_TASK before finishing the activity
     */
    @Override
    public void finish() {
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
