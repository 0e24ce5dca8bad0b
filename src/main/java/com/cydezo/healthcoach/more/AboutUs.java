/*
 * Shows the about screen and opens a web page in the browser when one of three text labels is
 * tapped. onCreate inflates the layout, trims the toolbar and registers the activity itself as the
 * click listener of each label. onClick matches the tapped view's id against the labels and hands
 * the matching string resource to openBrowser, which builds the address and fires a view intent.
 */
package com.cydezo.healthcoach.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

/**
 * AboutUs.java - About screen with links to web sites.
 *
 * On click of lblObbetiaSite, lblObbetiaConnect or lblCydezoSite the matching
 * web site is opened in the browser.
 */
public class AboutUs extends BaseActivity implements View.OnClickListener {
    private String TAG = "AboutFragment";
    private TextView lblObbetiaSite, lblObbetiaConnect, lblCydezoSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_about);
        displayToolbar();

        // The layout must contain all three ids, since each result is used right away to register
        // the click listener.
        lblObbetiaSite = (TextView) this.findViewById(R.id.lblObbetiaSite);
        lblObbetiaConnect = (TextView) this.findViewById(R.id.lblObbetiaConnect);
        lblCydezoSite = (TextView) this.findViewById(R.id.lblCydezoSite);

        lblObbetiaSite.setOnClickListener(this);
        lblObbetiaConnect.setOnClickListener(this);
        lblCydezoSite.setOnClickListener(this);


    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save text.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {

        // Matching is by view id, so each label needs a distinct id; the second and third branches
        // both open the Dynamic_site resource.
        if (view.getId() == lblObbetiaSite.getId()) {
            Log.i(TAG, "Obbetia Site:: " + getString(R.string.obbetia_site));
            openBrowser(getString(R.string.obbetia_site));

        }else if (view.getId() == lblObbetiaConnect.getId()) {
            Log.i(TAG, "ObbetiaConnect Site:: " + getString(R.string.Dynamic_site));
            openBrowser(getString(R.string.Dynamic_site));
        }
        else if(view.getId() == lblCydezoSite.getId()) {
            Log.i(TAG, "Cydezo Site:: " + getString(R.string.Dynamic_site));
            openBrowser(getString(R.string.Dynamic_site));
        }

    }

    private void openBrowser(String url) {
        url = "http://" + url;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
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
