package com.cydezo.deviceClass.dashboard;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.SBC53DeviceConnected;
import com.dalnenor.bleapi.events.SBM37DeviceConnected;
import com.dalnenor.bleapi.events.SBM67DeviceConnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UserNotFoundOnScale;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.services.ApplicationStatusService;
import com.cydezo.common.services.NotificationCheckService;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.helperClass.AppUpdateServiceHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.util.Calendar;

import org.slf4j.Logger;

/**
 * Dashboard activity. It owns the BLE scan start, the event-bus handlers for device connect, scale
 * battery and scale user events, and the periodic status services. All UI work from bus events is
 * posted with runOnUiThread because events may arrive off the main thread.
 */
public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime,
		ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

    private final Logger log;
    private String TAG;
    public static String APPLICATION_STATUS_ACTION = "com.obbetia.connect.healthmanager.TabbedActivity.ApplicationStatusReceiver";
    Fragment frgTabbedActivity;
    ImageView ivProfileImage;
    TextView tvFirstName;
    TextView tvLastName;
    TextView tvTitleInitial;
    RelativeLayout llInitialImageView;
    private OverviewScreenNew mOverviewScreen;
    private SideBarListAdapter leftDrawerAdapter;
    private SHCProgressDialog shcProgressDialog = null;
    private PowerManager.WakeLock wakeLock;
	private BroadcastReceiver mDataConnectivityChangeListener;
	private ApplicationStatusReceiver applicationStatusReceiver;
	private ScreenOffReceiver screenOffReceiver;
	private BluetoothStateChangeReceiver bluetoothStateChangeReceiver;
    private ProgressDialogHideReceiver progressDialogHideReceiver;
	private static AlertDialog scaleBatteryDialog;
    private SharedPreferences scaleBatteriesSharedPreferences;
	private SetProfilePictureTask setProfilePictureTask;
    public LoginUserSynchronizationTask loginUserSynchronizationTask;
	private boolean isDrawerOpen;
    private GetDownloadOnlyTablesTask getDownloadOnlyTablesTask;
	private SharedPreferences sharedPrefAppUpdate;

    private class ApplicationStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(APPLICATION_STATUS_ACTION)) {
                // The extra key is spelled "BackgroungMode" and must match the sender exactly, or
                // the value always reads false.
                isInBackgroundMode = intent.getBooleanExtra("BackgroungMode", false);
                // Going to background stops the repeating sync and cancels the running sync
                // request. The next foreground sync is then not treated as the first one.
                if (isInBackgroundMode) {
                    syncHandler.removeCallbacks(syncRunnable);
                    cancelSHCThreadings(appSyncRequest);
                    isFirstTimeSync = false;
                }
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				// The BLE instance is created once per activity. On later resumes scanning is not
				// restarted here.
				if (mBleApi == null) {
					mBleApi = BleApi.getInstance(this);
                    // Mode 0 is set before scanning starts, so the first connection already uses
                    // it.
                    mBleApi.setScaleDataTransferMode(0);
					if (!BluetoothLeApi.isSBF72Connected || !BluetoothLeApi.isSBF73Connected || !BleConstants.mIsDeviceConnected) {
						mBleApi.startScanning();
					}
				}

			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported." + e.getMessage());
			}
		}

        // Receivers are registered only when their field is non-null. With a null field the
        // registration is skipped silently.
        if (mDataConnectivityChangeListener != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mDataConnectivityChangeListener, intentFilter);
        }

		if(Constants.isGotoScale){
			onHomeClick();
		}

		if (Constants.isGotoActivity || Constants.isGotoBloodPressure) {
			onHomeClickForActivityAndBP();
		}

        // This flag is one-shot. It is reset before navigating so a later resume does not navigate
        // again.
        if (Constants.isGotoTabActivity) {
            Constants.isGotoTabActivity = false;
            isDrawerOpen = false;
            onHomeClickForActivityAndBP();
        }

        BleApi.registerForNotifications(this);

		// After a language change the drawer items are rebuilt so their labels use the new locale.
		if (Constants.IS_LANGUAGE) {
			prepareLeftDrawerData();
			leftDrawerAdapter.notifyDataSetChanged();
		}

		// Guest sessions get no status service and no status or screen-off receivers.
		if (!Constants.IS_GUEST) {
			startApplicationStatusCheckService();

            if (applicationStatusReceiver != null) {
                applicationStatusReceiver = new ApplicationStatusReceiver();
                IntentFilter filter = new IntentFilter(APPLICATION_STATUS_ACTION);
                // From API 33 a runtime receiver must declare export status. It is kept not
                // exported, so only this app can send APPLICATION_STATUS_ACTION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(applicationStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(applicationStatusReceiver, filter);
                }
            }

			if (screenOffReceiver != null) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				registerReceiver(screenOffReceiver, filter);
			}
		}

		if (progressDialogHideReceiver != null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(progressDialogHideReceiver, filter);
		}

        invalidateOptionsMenu();

		setFirstNameLastName();
        // Any earlier picture task is cancelled before a new one starts, so two tasks never race
        // to set the image.
        destroyAsyncTask(setProfilePictureTask);
		setProfilePictureTask = new SetProfilePictureTask();
		setProfilePictureTask.execute();

        BleConstants.isBloodPressureDataTransferCompletedAndDisConnect = false;

		// The update check runs by default: a missing preference counts as "update available".
		if (haveInternet() && sharedPrefAppUpdate.getBoolean("KEY_APP_UPDATE_AVAILABLE", true)) {
			new AppUpdateServiceHelper(this);
		} else {
			log.debug(TAG + "onResume: App update process exited due to an unsatisfied condition");
		}
	}

    private void setFirstNameLastName() {
        try {
			tvFirstName.setText(Constants.FIRST_NAME);
			tvLastName.setText(Constants.LAST_NAME);
        } catch (Exception ex) {
            log.error("setFirstNameLastName :", ex);
        }
    }

	private void setProfileImageInitials() {
        // userDetails is dereferenced only when no stored picture exists. In that branch a null
        // result would throw.
        UserDetails userDetails = UserDataHelper.getCurrentUserDetails(Constants.USER_ID);

		String profilePic = CommonDataHelper.getUserProfilePicbyUserId(Constants.USER_ID);
		// A stored picture takes priority over initials. Initials are shown only when both names
		// are non-empty, for example "anna" and "berg" give "AB".
		if (profilePic != null && !profilePic.isEmpty()) {
			Bitmap inBitmap = new Utilities().stringToBitMap(profilePic);

			ivProfileImage.setImageBitmap(inBitmap);
			tvTitleInitial.setVisibility(View.GONE);
			ivProfileImage.setVisibility(View.VISIBLE);
		} else {
			ivProfileImage.setVisibility(View.GONE);
			tvTitleInitial.setVisibility(View.VISIBLE);

            if (userDetails.getFirstName() != null && userDetails.getLastName() != null
                    && !userDetails.getLastName().equals("") && !userDetails.getFirstName().equals("")) {
                tvTitleInitial.setVisibility(View.VISIBLE);
                String FirstName = userDetails.getFirstName().substring(0, 1).toUpperCase();
                String LastName = userDetails.getLastName().substring(0, 1).toUpperCase();
                tvTitleInitial.setText(FirstName + LastName);
            } else {
				llInitialImageView.setVisibility(View.VISIBLE);
				ivProfileImage.setVisibility(View.GONE);
				tvTitleInitial.setVisibility(View.GONE);
            }
		}
	}

	@Subscribe
	public void onSBM67DeviceConnected(final SBM67DeviceConnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The progress dialog is shared by all three device handlers and created
					// lazily. The visible and added check keeps one instance from being shown
					// twice when events repeat.
					if (shcProgressDialog == null) {
						shcProgressDialog = new SHCProgressDialog();
					}

					if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
						shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
						shcProgressDialog.setCancelable(false);
						shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
					}

					// Each connect event acquires the wake lock again so the screen stays on
					// during data transfer. Releasing it is left to the code that ends the
					// transfer.
					if (wakeLock != null) {
						wakeLock.acquire();
					}

				} catch (Exception e) {
					log.error(TAG + " onSBM67DeviceConnected - error:" + e.getMessage());
				}
			}
		});

	}

	@Subscribe
	public void onSBM37DeviceConnected(final SBM37DeviceConnected event) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shcProgressDialog == null) {
					shcProgressDialog = new SHCProgressDialog();
				}

				if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
					shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
					shcProgressDialog.setCancelable(false);
					shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
				}

				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		});
	}

	@Subscribe
	public void onSBC53DeviceConnected(final SBC53DeviceConnected event) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shcProgressDialog == null) {
					shcProgressDialog = new SHCProgressDialog();
				}

				if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
					shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
					shcProgressDialog.setCancelable(false);
					shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
				}

				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 1011 is the only request code whose result needs RESULT_OK. Below Android 12 (API 31)
		// location services are checked again, because BLE scanning depends on them on those
		// versions.
		if (resultCode == RESULT_OK && requestCode == 1011) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				checkLocationService();
			}

			if (data != null) {
				boolean isAutoSync = data.getBooleanExtra("AutoSyncStatus", false);
				Log.i(TAG, "AutoSyncStatus : " + isAutoSync);
				if (isAutoSync) {
					// Turning auto sync on triggers an immediate server time check rather than
					// waiting for the next interval.
					Constants.BACKGROUND_SYNC = true;
					callServerTimeCheckForSync();
				} else {
					Constants.BACKGROUND_SYNC = false;
				}
			}
		} else if (requestCode == 1014) {
			// Do Nothing
		} else if (requestCode == 1012) {
			Constants.isBluetoothOpenedRecently = true;
		} else if (requestCode == 1013) {
			Constants.isNfcOpenedRecently = true;
		} else if (requestCode != 1007 && requestCode != 1008) {
			mOverviewScreen.onActivityResult(requestCode, resultCode, data);
		}

		// Forward the result once to the fragment that started the request
		if (frgTabbedActivity != null) {
			frgTabbedActivity.onActivityResult(requestCode, resultCode, data);
			frgTabbedActivity = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Bluetooth state receiver is registered in onStart and unregistered only in
		// onDestroy.
		if (bluetoothStateChangeReceiver != null) {
			IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
			registerReceiver(bluetoothStateChangeReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pending async tasks are cancelled before super.onDestroy so they cannot touch views of a
		// destroyed activity.
		destroyAsyncTask(loginUserSynchronizationTask, getDownloadOnlyTablesTask, setProfilePictureTask);
		super.onDestroy();
		if (log != null) {
			log.error("Application Close");
		}
		if (bluetoothStateChangeReceiver != null) {
			try {
				unregisterReceiver(bluetoothStateChangeReceiver);
			} catch (Exception e) {
				log.error(TAG + "unregisterReceiver(bluetoothStateChangeReceiver)" + e);
			}
		}
		// Clears the static reference so ApplicationMgmt does not keep this destroyed activity
		// alive.
		ApplicationMgmt.setTabbedActivity(null);
	}

	// Runs the service now and then repeats it every minute
	private void startNotificationCheckService() {
		Calendar calendar = Calendar.getInstance();
		Intent notifyIntent = new Intent(getBaseContext(), NotificationCheckService.class);
		// The same request code, intent and flags are rebuilt in the stop method, so cancel
		// matches this exact PendingIntent.
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires immediately, using the current time, and then repeats every 60 000
		// ms. On newer Android versions the system may batch or defer repeating alarms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 1000, pendingNotifyIntent);
		startService(new Intent(getBaseContext(), NotificationCheckService.class));
	}

	private void stopNotificationCheckService() {
		Log.d(TAG, "stopNotificationCheckService called...");
		Intent notifyIntent = new Intent(getBaseContext(), NotificationCheckService.class);
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingNotifyIntent);
	}

	// Runs the service now and then repeats it every minute
	private void startApplicationStatusCheckService() {
		Calendar calendar = Calendar.getInstance();
		Intent notifyIntent = new Intent(getBaseContext(), ApplicationStatusService.class);
		// This uses request code 0 like the notification service. The two PendingIntents stay
		// distinct only because their target service classes differ.
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 1000, pendingNotifyIntent);
		startService(new Intent(getBaseContext(), ApplicationStatusService.class));
	}

	private void stopApplicationStatusCheckService() {
		Log.d(TAG, "stopApplicationStatusCheckService called...");
		Intent notifyIntent = new Intent(getBaseContext(), ApplicationStatusService.class);
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingNotifyIntent);
	}

    @Subscribe
	public void onScaleBatteriesEmpty(ScaleBatteriesEmpty scaleBatteriesEmpty) {
		Log.d(TAG, "onScaleBatteriesEmpty");

        // The flag is set before the dialog is posted so other code sees it as visible at once. It
        // is cleared only by the OK button.
        Constants.isScaleBatteryDialogVisible = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this,R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(com.dalnenor.bleapi.R.string.Scale_Battery_Level_Very_Low_Message);

                builder.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Constants.isScaleBatteryDialogVisible = false;

                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor edt = scaleBatteriesSharedPreferences.edit();
                            // Persisting "ScaleBattriesMsgShowAlready" records that the user
                            // acknowledged the warning. The key must match its readers exactly,
                            // including the spelling.
                            edt.putBoolean("ScaleBattriesMsgShowAlready", true);
                            // commit writes synchronously, so the flag is on disk before the
                            // handler continues.
                            edt.commit();
                        }
                        Looper.loop();
                        dialog.dismiss();
                    }
                });

                // The dialog is kept in a static field, so only the most recent battery dialog is
                // referenced.
                scaleBatteryDialog = builder.create();
                scaleBatteryDialog.show();
            }
        });
    }

    @Subscribe
	public void onScaleBatteriesLow(ScaleBatteriesLow scaleBatteriesLow) {
		Log.d(TAG, "onScaleBatteriesLow");

        Constants.isScaleBatteryDialogVisible = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this,R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(com.dalnenor.bleapi.R.string.Scale_Battery_Level_Low_Message);
                builder.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Constants.isScaleBatteryDialogVisible = false;
                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor edt = scaleBatteriesSharedPreferences.edit();
                            edt.putBoolean("ScaleBattriesMsgShowAlready", true);
                            edt.commit();
                        }
                        Looper.loop();
                        dialog.dismiss();
                    }
                });
                scaleBatteryDialog = builder.create();
                scaleBatteryDialog.show();
            }
        });

	}

	@Subscribe
	public void onUserNotFoundOnScale(final UserNotFoundOnScale userNotFoundOnScale) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(TabbedActivity.this,R.style.AlertDialogTheme);
				adb.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
				adb.setCancelable(false);
				adb.setMessage(com.dalnenor.bleapi.R.string.User_Not_Found_onScale);
				adb.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Acknowledging an unknown scale user drops the BLE connection.
						mBleApi.forceDisconnect();
						Looper.loop();
						dialog.dismiss();
					}
				});
				adb.create().show();

			}
		});
	}

	@Subscribe
	public void onGetUserList(final GetUserList event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log.debug(TAG + " : " + event.deviceName + " : onGetUserList User size : " + event.getUserArrayList().size());
				// The device name is compared case-insensitively. Only SBF72 and SBF73 are
				// handled; other names are ignored.
				if (event.deviceName.equalsIgnoreCase("SBF72")) {
					BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();

					// Reconnection happens only when the scale has the user and that user belongs
					// to the app. It uses the stored slot index and consent code.
					if (event.isUserExitOnScale() && event.isAppUser()) {
						mBleApi.reconnectService(Constants.currentSBF72User.getUserIndex(), Constants.currentSBF72User.getConsentCode());
					} else {

						log.debug(TAG + "SBF72 onGetUserList User not found on scale start recreate user flow" + " UserIndex : " + Constants.currentSBF72User.getUserIndex()
								+ "Consent code : " + Constants.currentSBF72User.getConsentCode());

						// For SBF72, recreation runs only when both the index and the consent code
						// are positive, which means a user was assigned before. SBF73 has no such
						// guard and always recreates.
						if ((Constants.currentSBF72User.getUserIndex() > 0) && (Constants.currentSBF72User.getConsentCode() > 0)) {
							SBF7xRecreateUserFlow(event.deviceName);
						}

					}
				} else if (event.deviceName.equalsIgnoreCase("SBF73")) {
					BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
					if (event.isUserExitOnScale() && event.isAppUser()) {
						mBleApi.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode());
					} else {

						log.debug(TAG + "SBF73 onGetUserList User not found on scale start recreate user flow" + " UserIndex : " + Constants.currentSBF73User.getUserIndex()
								+ ", Consent code : " + Constants.currentSBF73User.getConsentCode());
						SBF7xRecreateUserFlow(event.deviceName);
					}
				}
			}
		});
	}

	@Subscribe
	public void onCheckAssignUserStatus(final CheckAssignUserStatus event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The operation is marked as started from the dashboard before the scale is read
				// or the wrong consent code is handled, so later BLE callbacks know where it came
				// from.
				BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
				// A correct PIN leads to reading all scale info. A wrong one goes to consent-code
				// error handling for that device.
				if (event.isPinRight()) {
					mBleApi.readScaleAllInfo(event.deviceName);
				} else {
					wrongConsentCode(event.deviceName);
				}
			}
		});
	}

}
