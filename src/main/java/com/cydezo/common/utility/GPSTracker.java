/*
 * Checks the location providers through the system LocationManager and, on request, shows a yes/no
 * dialog whose yes button opens the system location settings.
 */
package com.cydezo.common.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import de.elmetix.healthcoach.R;

/**
 * Tells whether the phone's location service is on (Bluetooth scanning needs it below Android 12) and
 * offers to open the location settings when it is off.
 */
public class GPSTracker {
    private final Context context;

    public GPSTracker(Context context) {
        this.context = context;
    }

    public boolean canGetLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is enabled. A missing LocationManager
        // counts as off.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void showSettingsAlert() {
        // The dialog needs a context that can show windows, such as an Activity. No cancels the
        // dialog without any other effect.
        new AlertDialog.Builder(context)
                .setTitle(R.string.Alert_Header)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.btn_Yes, (dialog, which) ->
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.btn_No, (dialog, which) -> dialog.cancel())
                .show();
    }
}
