/*
 * Shows an alert naming the device from the "deviceName" extra and closes the activity once that
 * alert goes away. The activity sets no content view of its own, so the dialog is all the user
 * sees.
 */
package com.dalnenor.bleapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that bonding with a passkey device failed (the passkey was wrong or not entered)
 * and closes when the dialog is dismissed. The device name comes in the "deviceName" extra.
 */
public class ActivityWrongPasskeyDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceName = getIntent().getStringExtra("deviceName");
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.WrongPasskey_Message, deviceName == null ? "" : deviceName))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This runs however the dialog is dismissed (OK, back or a touch outside),
                        // so the activity never stays open and empty.
                        finish();
                    }
                })
                .show();
    }
}
