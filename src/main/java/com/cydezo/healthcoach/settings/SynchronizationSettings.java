/*
 * The saved switch and checkbox values are shown on open. Save writes them back to the
 * UserSyncSettings row of Constants.USER_ID. Only the switch state travels back in the result; the
 * connection choices reach the rest of the app through the database.
 */
package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import de.elmetix.healthcoach.R;

/**
 * The user's automatic synchronisation settings (UserSyncSettings): on or off, and over Wi-Fi and/or mobile
 * data. Saving stores them and returns "AutoSyncStatus" to the dashboard, which starts or stops the sync.
 */
public class SynchronizationSettings extends AppCompatActivity {

	private SwitchCompat swAutoSync;
	private CheckBox cbSyncWireless, cbSyncMobileData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_synchronization_settings);
		swAutoSync = (SwitchCompat) findViewById(R.id.swAutoSync);
		cbSyncWireless = (CheckBox) findViewById(R.id.cbSyncWireless);
		cbSyncMobileData = (CheckBox) findViewById(R.id.cbSyncMobileData);

		// The stored state is read once; the controls are not refreshed later.
		UserSynchronizationSettings settings = new SettingsDataHelper(this).getAutomaticSynchronizationSettingsForUser();
		swAutoSync.setChecked(settings.isIsAutoSync());
		cbSyncWireless.setChecked(settings.isWireless());
		cbSyncMobileData.setChecked(settings.isMobileDataConnection());

		((Button) findViewById(R.id.btnSaveSyncSettings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
				Intent result = new Intent();
				result.putExtra("AutoSyncStatus", swAutoSync.isChecked());
				// Back without saving finishes with no result set and writes nothing.
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void saveSettings() {
		ContentValues values = new ContentValues();
		// SQLite stores the Boolean values as 1 and 0.
		values.put("IsAutoSync", swAutoSync.isChecked());
		values.put("Wireless", cbSyncWireless.isChecked());
		values.put("MobileDataConnection", cbSyncMobileData.isChecked());
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Only an existing row for this user is changed, and the count of changed rows is not
		// checked.
		db.update("UserSyncSettings", values, "UserId=?", new String[]{String.valueOf(Constants.USER_ID)});
		// Pairs with openDatabase on the same DatabaseManager instance.
		DatabaseManager.getInstance().closeDatabase();
	}
}
