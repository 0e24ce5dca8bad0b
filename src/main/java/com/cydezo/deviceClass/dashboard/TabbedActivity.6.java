package com.cydezo.deviceClass.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentTransaction;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.settings.SettingsFragment;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.util.List;

import org.slf4j.Logger;

/**
 * Activity for displaying tab section
 * 
 */
public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

    private String TAG;

    private final Logger log;

    public static boolean isFirstTimeSync;
    private FragmentTransaction fragmentTransaction;
    private SettingsFragment mSettingsFragment;
    private AppSyncRequest appSyncRequest;
    private EditText ed_Password;
    private int from;
    private boolean isCompleted;
    private Handler syncHandler;
    private Runnable syncRunnable;
    private int seconds;
    public LogOutClick logOutClick;
    /* shc progress dialog */
    private SHCProgressDialog shcProgressDialog;
    PackageInfo info;
    private boolean isFirstTimeLiveWeight;
    private ScaleMeasurement unKnownMeasurementFromLiveWeight;
    private static boolean isDialogAlreadyOpen = false;
    Handler mHandler;

    /**
     * Performs the periodic background synchronization with the server.
     */
    private class AppSyncRequest extends SHCThreading<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void[] params) {
            try {
                log.debug(TAG + " runSyncBackground run called - isCompleted:" + isCompleted + ", from:" + from);
                // isCompleted acts as a re-entry guard: a run that finds it false returns at once,
                // so two sync passes never overlap. It is set back to true only once a settings
                // row for the user is found; if none is found it stays false and every later run
                // skips.
                if (!isCompleted) return null;

                isCompleted = false;
                String query = "SELECT * FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID;
                Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // seconds is kept in the field so that executeSynchronization(false) can reuse
                    // it as the delay for the next run, e.g. 300 gives 300 * 1000L = 300000 ms.
                    seconds = cursor.getInt(cursor.getColumnIndex("SyncTimeInterval"));
                    int isBackgroundSyncAllowed = cursor.getInt(cursor.getColumnIndex("IsAutoSync"));
                    if (isBackgroundSyncAllowed > 0) {
                        log.debug(TAG + " runSyncBackground run called : IsAutoSync - Enable, IS_MANUAL_SYNC_RUNNING:" + Constants.IS_MANUAL_SYNC_RUNNING);
                        // Background sync is skipped while a manual sync is running or when there
                        // is no connection, and the interval timer is left as it is.
                        if (!Constants.IS_MANUAL_SYNC_RUNNING && haveInternet()) {
                            Log.i(TAG, "SyncStart");
                            Constants.BACKGROUND_SYNC = true;
                            Synchronization syncCall = new Synchronization(TabbedActivity.this);
                            syncCall.setSyncIntervalTimeListener(TabbedActivity.this);
                            int resCode = syncCall.startSynchronization();
                            // Result codes 3, 4, 5, 7 and 10 stop the periodic sync, remove the
                            // pending runnable and cancel this task before any dialog is shown, so
                            // no further run starts while the user decides.
                            if (resCode == 3) {
                                // Ask the user to enter the current password again
                                syncHandler.removeCallbacks(syncRunnable);
                                cancelSHCThreadings(appSyncRequest);
                                // This code runs on a worker thread, so every dialog is built and
                                // shown through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final Dialog dialog = new Dialog(TabbedActivity.this);
                                            dialog.setContentView(R.layout.dialog_current_password);
                                            dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));

                                            ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                                            Button buttonSet = (Button) dialog.findViewById(R.id.buttonSet);
                                            Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);

                                            buttonSet.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // A blank or whitespace-only password leaves the
                                                    // dialog open and starts no request.
                                                    if (ed_Password.getText().toString().trim().length() > 0) {
                                                        dialog.dismiss();
                                                        if (haveInternet())
                                                            new CheckUserTask().execute(ed_Password.getText().toString());
                                                        else showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
                                                    }
                                                }
                                            });
                                            buttonCancel.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    updateActiveUser();
                                                }
                                            });
                                            // The dialog cannot be dismissed without a choice, so
                                            // the user must pick Set or Cancel.
                                            dialog.setCancelable(false);
                                            dialog.show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "runSyncBackground()", e);
                                            log.error("runSyncBackground() - ", e);
                                        }
                                    }
                                });
                            } else if (resCode == 4) {
                                // Profile was deleted on the web: keep it as guest or delete it
                                syncHandler.removeCallbacks(syncRunnable);
                                cancelSHCThreadings(appSyncRequest);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
                                            builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);

                                            builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Deleted_Profile_Web));
                                            builder.setPositiveButton(com.dalnenor.bleapi.R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    Constants.IS_GUEST = true;
                                                    makeGuestuser();
                                                    syncHandler.removeCallbacks(syncRunnable);
                                                    cancelSHCThreadings(appSyncRequest);
                                                    // The settings screen is replaced only when it is
                                                    // attached, so that it shows the guest state; a
                                                    // detached instance is just recreated for later use.
                                                    if (mSettingsFragment != null && mSettingsFragment.isAdded()) {
                                                        mSettingsFragment = new SettingsFragment();
                                                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                                        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mSettingsFragment);
                                                        fragmentTransaction.addToBackStack("SettingsFragment");
                                                        fragmentTransaction.commit();
                                                    } else if (mSettingsFragment != null) {
                                                        mSettingsFragment = new SettingsFragment();
                                                    }
                                                }
                                            });
                                            builder.setNegativeButton(com.dalnenor.bleapi.R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    syncHandler.removeCallbacks(syncRunnable);
                                                    cancelSHCThreadings(appSyncRequest);
                                                    deleteUser();
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.create().show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "runSyncBackground()", e);
                                            log.error("runSyncBackground() - ", e);
                                        }
                                    }
                                });
                            } else if (resCode == 5 || resCode == 7) {
                                // 5: account blocked, 7: password reset on the server
                                syncHandler.removeCallbacks(syncRunnable);
                                cancelSHCThreadings(appSyncRequest);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
                                            builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);

                                            // The shared branch picks its message by code: 7 shows
                                            // the server-side password reset text, and 5 shows the
                                            // blocked account text.
                                            builder.setMessage(getResources().getString((resCode == 7) ? com.dalnenor.bleapi.R.string.sync_reset_password_serverside : com.dalnenor.bleapi.R.string.Account_Blocked));
                                            builder.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // The flag passed to updateActiveUser is true only
                                                    // for code 7.
                                                    updateActiveUser(resCode == 7);
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.create().show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "runSyncBackground()", e);
                                            log.error("runSyncBackground() - ", e);
                                        }
                                    }
                                });
                            } else if (resCode == 10) {
                                // Code 10 logs the user out in a separate task, not through a
                                // dialog.
                                log.info(TAG + " : USER_DEVICE_NOT_VERIFIED : SynchronizationResponse");
                                logOutClick = new LogOutClick();
                                logOutClick.execute();
                            } else if (resCode == 0) {
                                // BACKGROUND_SYNC is cleared here only for code 0; for other codes
                                // it stays set after the sync attempt.
                                Constants.BACKGROUND_SYNC = false;
                            }
                            Log.i(TAG, "SyncStop");
                        }
                    } else {
                        // When auto sync is turned off, the timer is cancelled, so no further runs
                        // are scheduled until executeSynchronization is called again.
                        Constants.BACKGROUND_SYNC = false;
                        cancelSyncTimerTask("runSyncBackground");
                    }
                    isCompleted = true;
                }
                // When the query returns no cursor, this line throws; the catch below handles it,
                // and the database is then not closed.
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error("AppSyncRequest - ", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Logs the user out in the background after closing the side drawer on the UI thread first.
     */
    private class LogOutClick extends SHCThreading<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            mDrawerLayout.closeDrawers();
        }

        @Override
        public Void doInBackground(Void[] params) {
            utilities.userLogout(TabbedActivity.this, synchronizationPreferences);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Used to Assign last unknown measurement .
     *
     * @param measurementReceived
     */
    public void onAssignMeasurementFromTimestamp(MeasurementReceived measurementReceived) {
        TabbedActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mBleApi != null) {
                    if (unKnownMeasurementFromLiveWeight != null) {
                        log.debug("Latest unknown measurement assign successfully.");
                        // Deleting the stored record is delayed by 100 ms and runs only when a
                        // live-weight measurement was kept and the API exists.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Remove the assigned measurement record from the device.
                                log.debug(TAG + " onAssignMeasurementFromTimestamp after assign measurement delete measurement successfully  : " + (mBleApi.deleteUnknownMeasurement(unKnownMeasurementFromLiveWeight.getScaleMeasurementID()) == 1));
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /**
     * Used to Show assign measurement dialog.
     *
     * @param unknownMeasurementEvent
     */
    @Subscribe
    public void onUnKnownMeasurementRecordFound(final UnknownMeasurementsReceived unknownMeasurementEvent) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                log.debug(TAG + " onUnKnownMeasurementRecordFound :: UUID : " + unknownMeasurementEvent.getUuid() + " :: CurrentUserUUID : " + Constants.currentBF800User.getUuid());
                isFirstTimeLiveWeight = true;
                // The dialog is offered only when the measurement has no user (UUID 0), a user is
                // selected (UUID > 0) and the scale is in transfer mode 2.
                if (unknownMeasurementEvent.getUuid() == 0 && Constants.currentBF800User.getUuid() > 0 && mBleApi != null && mBleApi.getScaleDataTransferMode() == 2) {
                    log.debug("UnkownMeasurement Received.");
                    // isDialogAlreadyOpen is static, so only one assignment dialog is shown at a
                    // time across instances of this activity.
                    if (!isDialogAlreadyOpen) showUnkonwnMeasurementAssignmentDialog();
                } else {
                    isFirstTimeLiveWeight = true;
                }
            }
        });
    }

    /**
     * Used to Alert for assign unknown measurement.
     */
    private void showUnkonwnMeasurementAssignmentDialog() {
        try {
            // The flag is set before the dialog is built so that repeated events cannot open a
            // second copy; both buttons clear it again.
            isDialogAlreadyOpen = true;
            SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
            shcInformationDialog.showInformationDoubleButtonDialog(TabbedActivity.this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), getResources().getString(com.dalnenor.bleapi.R.string.unkown_measurement_meassage), false, Enumeration.getDialogButton.doubleButtonDialog.value, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), getResources().getString(com.dalnenor.bleapi.R.string.Btn_Cancel), new DialogClickCallBacks() {

                @Override
                public void clickDialogButtonYes() {
                    if (shcProgressDialog == null) shcProgressDialog = new SHCProgressDialog();
                    // if dialog is not added and dialog is not showing, then show the dialog.
                    if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                        shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                        shcProgressDialog.setCancelable(false);
                        shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
                    }
                    isDialogAlreadyOpen = false;
                    log.debug("Click on Yes : isScaleConnected : " + BleConstants.mIsScaleConnected + "  :: UnknownMeasurementCount : " + Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());

                    if (BleConstants.mIsScaleConnected) {
                        // Unknown measurements are requested only when the device configuration
                        // reports at least one.
                        if (mBleApi != null && Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() > 0) {
                            log.debug(TAG + " showUnkonwnMeasurementAssignmentDialog get unknown measurement write successfully : " + (mBleApi.getUnknownMeasurements() == 1));
                        }
                    } else {
                        showAlertDialog(getResources().getString(com.dalnenor.bleapi.R.string.unkown_measurement_Scale_Disconnect));
                    }
                }

                @Override
                public void clickDialogButtonCancel() {
                    isDialogAlreadyOpen = false;
                    log.debug("Click on No");
                }
            });
        } catch (Exception e) {
            log.error(TAG + " showUnkonwnMeasurementAssignmentDialog : ", e);
        }
    }

    /**
     * Shows a single-button alert with the given message.
     */
    private void showAlertDialog(String strMsg) {
        try {
            // This sets the shared open flag, and neither button of this dialog clears it, so
            // later unknown-measurement dialogs stay blocked after it closes.
            isDialogAlreadyOpen = true;
            SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
            shcInformationDialog.showInformationSingleButtonDialog(TabbedActivity.this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), strMsg, false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks() {

                @Override
                public void clickDialogButtonYes() {

                }

                @Override
                public void clickDialogButtonCancel() {

                }
            });
        } catch (Exception e) {
            log.error(TAG + " : showAlertDialog", e);
        }
    }

    /**
     * Run synchronization periodically.
     *
     * @param isForFirstTime : True - Runs immediately; False - Runs after specified time interval stored in db.
     */
    public void executeSynchronization(boolean isForFirstTime) {
        log.debug(TAG + " executeSynchronization called - isForFirstTime: " + isForFirstTime + " : IS_GUEST ? " + Constants.IS_GUEST);
        // Synchronization will execute only for loggedin users (Not for guest users).
        if (!Constants.IS_GUEST) {
            // isFirstTimeSync is false while rescheduling and true once a new run is queued.
            isFirstTimeSync = false;
            if (syncHandler == null) {
                syncHandler = new Handler();
            }
            // Any pending run and running task are cleared before posting, so at most one sync run
            // is queued at a time.
            syncHandler.removeCallbacks(syncRunnable);
            cancelSHCThreadings(appSyncRequest);
            // The first run starts at once; later runs wait for the stored interval in
            // milliseconds, e.g. 60 s gives 60000 ms. Before any settings row has been read,
            // seconds is 0, so the delay is also 0.
            syncHandler.postDelayed(syncRunnable, isForFirstTime ? 0 : (seconds * 1000L));
            isFirstTimeSync = true;
        }
    }

    /**
     * Cancel SHCThreading tasks.
     */
    public void cancelSHCThreadings(SHCThreading shcThreading) {
        // Cancelling is skipped for a null task or one that is already cancelled, so calling this
        // twice is harmless.
        if (shcThreading != null && !shcThreading.isSHCThreadingCancelled()) {
            shcThreading.cancelSHCThreading();
        }
    }

    /**
     * Holds one row of the side menu: its text and whether it is a header, a content row or the
     * version line.
     */
    private class SideBarListItem {
        public static final int VIEW_TYPE_HEADER = 0;
        public static final int VIEW_TYPE_CONTENT = 1;
        public static final int VIEW_TYPE_VERSION = 2;

        public String itemText;

        public int viewType;

        public SideBarListItem(final String strItemText, final int iViewType) {
            this.itemText = strItemText;
            this.viewType = iViewType;
        }

        /**
         * @return the itemText
         */
        public String getItemText() {
            return itemText;
        }

        /**
         * @param itemText the itemText to set
         */
        public void setItemText(String itemText) {
            this.itemText = itemText;
        }

        /**
         * @return the viewType
         */
        public int getViewType() {
            return viewType;
        }

        /**
         * @param viewType the viewType to set
         */
        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

    }

    private class SideBarListAdapter extends ArrayAdapter<SideBarListItem> {
        private LayoutInflater inflater;
        private List<SideBarListItem> data;

        /**
         * Constructor.
         *
         * @param context  - The context where the ListView associated with this adapter is running.
         * @param layoutID - The ID of the layout file describing the ListView items.
         * @param data     - The items of the ListView associated with this Adapter.
         */
        public SideBarListAdapter(Context context, int layoutID, List<SideBarListItem> data) {
            super(context, layoutID, data);
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions outside the list return the recycled view unchanged, which may be null.
            if (data == null || position < 0 || position >= data.size()) {
                return convertView;
            }

            SideBarListItem _item = data.get(position);
            ViewHolder _holder;

            // Row views are recycled; the holder stored in the tag avoids repeated findViewById
            // calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_new_with_image, parent, false);
                _holder = new ViewHolder();

                _holder.txtItemName = (TextView) convertView.findViewById(R.id.txtItemText);
                convertView.setTag(_holder);
            } else {
                _holder = (ViewHolder) convertView.getTag();
            }

            _holder.txtItemName.setText(_item.getItemText());

            switch (_item.getViewType()) {
                case SideBarListItem.VIEW_TYPE_HEADER: {
                    // Each type sets its own text size and typeface, because a recycled view may
                    // come from a row of another type.
                    _holder.txtItemName.setTextSize(getResources().getInteger(R.integer.left_drawer_headerTextSize));
                    _holder.txtItemName.setTypeface(null, Typeface.BOLD);
                    setMenuHeaderPadding(_holder);
                }
                break;
                case SideBarListItem.VIEW_TYPE_CONTENT:
                    _holder.txtItemName.setTextSize(getResources().getInteger(R.integer.left_drawer_ItemTextSize));
                    _holder.txtItemName.setTypeface(null, Typeface.NORMAL);
                    break;
                case SideBarListItem.VIEW_TYPE_VERSION: {
                    // The version row replaces the item text with the formatted app version, so it
                    // needs info to be set beforehand.
                    _holder.txtItemName.setText(getString(com.dalnenor.bleapi.R.string.healthCoach_Version, info.versionName));
                    _holder.txtItemName.setTextSize(getResources().getInteger(R.integer.left_drawer_ItemTextSize));
                    _holder.txtItemName.setTypeface(null, Typeface.NORMAL);
                    // Only the version row sets a text colour and nothing resets it, so a recycled
                    // view from that row keeps the colour.
                    _holder.txtItemName.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.pulse_graph_indicator, null));
                    setMenuHeaderPadding(_holder);
                }
                break;
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView txtItemName;
        }
    }

    /**
     * Adjust top padding of menu headers.
     *
     * @param _holder
     */
    private void setMenuHeaderPadding(SideBarListAdapter.ViewHolder _holder) {
        // This cast assumes the row text view's parent gives it margin layout params.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) _holder.txtItemName.getLayoutParams();
        marginParams.topMargin = getResources().getDimensionPixelSize(com.dalnenor.bleapi.R.dimen.left_menu_padding);
        _holder.txtItemName.setLayoutParams(marginParams);
    }

}
