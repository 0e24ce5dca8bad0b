/*
 * Screen with three labels, each of which opens a web address from string resources when tapped.
 * onCreate wires all three to this activity's onClick. onClick finds the address by comparing the
 * clicked view's id, logs it and hands it to openBrowser. openBrowser tries a pinned browser
 * package first and falls back to any app that can handle the link. Closing the screen sets the
 * shared Constants.IS_NEW_TASK flag.
 */
package com.cydezo.common.legalInformation;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutUs extends BaseActivity implements View.OnClickListener {


    private TextView lblObbetiaSite, lblObbetiaConnect, lblCydezoSite;

    /**
     * Tag used both for the Android log and in the slf4j error message below.
     */
    private String fileTAG = "AboutFragment";
    private final Logger log = LoggerFactory.getLogger(AboutUs.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_about);
        displayToolbar();
        lblObbetiaSite = (TextView) findViewById(R.id.lblObbetiaSite);
        lblObbetiaConnect = (TextView) findViewById(R.id.lblObbetiaConnect);
        lblCydezoSite = (TextView) findViewById(R.id.lblCydezoSite);
        lblObbetiaSite.setOnClickListener(this);
        lblObbetiaConnect.setOnClickListener(this);
        lblCydezoSite.setOnClickListener(this);
    }

    /**
     * Shows the shared toolbar with an empty title and hides its info and save controls, which
     * this screen does not use.
     */
    private void displayToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbarHome);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo=toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave=toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Each label's own id is compared, so a view that matches none of the three is ignored.
        if (v.getId() == lblObbetiaSite.getId()) {
            Log.i(fileTAG, "Obbetia Site:: " + getString(com.dalnenor.bleapi.R.string.obbetia_site));
            openBrowser(getString(com.dalnenor.bleapi.R.string.obbetia_site));
        } else if (v.getId() == lblObbetiaConnect.getId()) {

            Log.i(fileTAG, "ObbetiaConnect Site:: " + getString(com.dalnenor.bleapi.R.string.Dynamic_site));
            openBrowser(getString(com.dalnenor.bleapi.R.string.Dynamic_site));
        } else if (v.getId() == lblCydezoSite.getId()) {
            Log.i(fileTAG, "Cydezo Site:: " + getString(com.dalnenor.bleapi.R.string.Dynamic_site));
            openBrowser(getString(com.dalnenor.bleapi.R.string.Dynamic_site));
        }

    }

    private void openBrowser(String linkTo) {
        linkTo = "http://" + linkTo;
        Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(linkTo));

        try {

            // Pinning the intent to this package makes startActivity throw when that package is
            // not installed. Control then goes to the unpinned retry below. If no app handles the
            // link at all, the error is only logged and the screen stays open.
            launchBrowserIntent.setPackage("com.android.chrome");
            startActivity(launchBrowserIntent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(linkTo)));
            } catch (Exception ex) {
                log.error(fileTAG + " openBrowser: Browser not found: " + ex);
            }
        }

    }

    /**
     * finish() also runs from button handlers elsewhere, so the flag is set however the screen is
     * left.
     */
    @Override
    public void finish() {
        Constants.IS_NEW_TASK = true;
        super.finish();
    }
}
