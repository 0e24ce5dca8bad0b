/*
 * Shows an SBF73 scale's details (name, battery, number of users, firmware and scale versions,
 * optional name, current user's initials) and lets the user edit the scale's optional name. At
 * creation a progress dialog is shown, a 60-second timeout that hides it is scheduled, and BleApi
 * is asked to read all scale info. The GetScaleInfo bus event cancels the timeout, fills the views
 * from the shared Constants.SBF73DeviceConfiguration and saves that configuration through
 * DeviceDataHelper. finish is overridden to check and save the optional name before closing. A
 * disconnect event, or no connection on resume, closes this screen and the selected scale settings
 * screen.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.GetScaleInfo;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF73DeviceInformation extends  BaseActivity {

    private final static String TAG = SBF73DeviceInformation.class.getSimpleName();
    private Logger log = null;

    private LinearLayout ll_userinitials;

    private BleApi mBleApi = null;

    private TextView tvDeviceNameData = null;
    private TextView tvBatteryLevelData = null;
    private TextView tvNoOfActiveUserData = null;
    private TextView tvFwVersionData = null;
    private TextView tvSwVersionData = null;
    private TextView tvValidation = null;
    private TextView tvScaleUserInitials = null;

    private EditText edScaleNameOptionalData = null;

    private DeviceDataHelper deviceDataHelper = null;
    private ProgressDialog progressDialog = null;

    /**
     * Created while the activity is built on the main thread, so the timeout runnable runs there
     * too.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sbf72_information_screen);

        log = LoggerFactory.getLogger(SBF73DeviceInformation.class);

        deviceDataHelper = new DeviceDataHelper(this);

        tvDeviceNameData = (TextView) findViewById(R.id.tvDeviceNameData);
        tvBatteryLevelData = (TextView) findViewById(R.id.tvBatteryLevelData);
        tvNoOfActiveUserData = (TextView) findViewById(R.id.tvNoOfActiveUserData);
        tvFwVersionData = (TextView) findViewById(R.id.tvFwVersionData);
        tvSwVersionData = (TextView) findViewById(R.id.tvSwVersionData);
        tvValidation = (TextView) findViewById(R.id.tvValidation);
        tvScaleUserInitials= findViewById(R.id.tvScaleUserInitials);

        edScaleNameOptionalData = (EditText) findViewById(R.id.edScaleNameOptionalData);

        ll_userinitials = (LinearLayout) findViewById(R.id.ll_userinitials);
        ll_userinitials.setVisibility(View.VISIBLE);

        // The field is still null here, so a new dialog is built on every creation.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
        }
        progressDialog.show();
        // 60000 ms: the dialog is hidden after 60 seconds if no scale info arrives.
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000);

        // Request all information from the scale
        try {
            mBleApi = BleApi.getInstance(this);
            // If getInstance throws, the exception is logged, mBleApi stays null and the dialog
            // waits for the timeout.
            mBleApi.readScaleAllInfo("SBF73");

        } catch (BleNotEnableException e) {
            log.error(TAG + "Ble feature is not enabled.(Device Information)", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error(TAG + "Ble feature is not enabled.(Device Information)", e);
            e.printStackTrace();
        }

        displayToolbar();

    }

    private void displayToolbar() {

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView imageView=(ImageView)toolbar.findViewById(R.id.ivInfo);
        imageView.setVisibility(View.GONE);

        TextView tvSave=(TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

    }


    private void setInitialData() {
        tvDeviceNameData.setText(Constants.SBF73DeviceConfiguration.getDeviceName());
        // Shown with one decimal and the app's decimal separator via getCulturedNo.
        tvBatteryLevelData.setText(getCulturedNo(Constants.SBF73DeviceConfiguration.getBetteryLevel()));
        // The number of users is the size of the users-on-device list.
        tvNoOfActiveUserData.setText(String.valueOf(Constants.SBF73DeviceConfiguration.getUsersOnDevices().size()));
        tvFwVersionData.setText(String.valueOf(Constants.SBF73DeviceConfiguration.getFirmwareVersion()));
        tvSwVersionData.setText(String.valueOf(Constants.SBF73DeviceConfiguration.getScaleVersion()));
        edScaleNameOptionalData.setText(Constants.SBF73DeviceConfiguration.getOptionalDeviceName());
        // Initials come from the shared current user, not from the scale reply.
        tvScaleUserInitials.setText(Constants.currentSBF73User.getInitial());
    }

    @Subscribe
    public void onGetScaleInfo(final GetScaleInfo event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timeout is cancelled first so it cannot fire after the data has arrived.
                mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (event != null) {
                    setInitialData();

                    // The configuration updated by the BLE layer is saved to the device-client
                    // relationship.
                    deviceDataHelper.updateDeviceClientRelationship(Constants.SBF73DeviceConfiguration);
                }
            }
        });
    }

    @Subscribe
    public void onDeviceDisconnected(SBF73DeviceDisconnected event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationMgmt.closeSbf73SelectedScaleSettings();
                finish();
            }
        });
    }

    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Formats with exactly one decimal, using the first character of the separator string
     * resource. For example, with "," the value 87.46 becomes "87,5".
     */
    private String getCulturedNo(float value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator(getResources().getString(R.string.separator).charAt(0));
        DecimalFormat decformat = new DecimalFormat("0.0", symbols);
        return decformat.format(value);
    }

    /**
     * The name is validated before super.finish(). An empty name is always saved, while a name
     * already used for another scale is not saved and keeps the screen open with the validation text.
     */
    @Override
    public void finish() {
        // A result above zero means the typed name counts as already used.
        int isSameOptionalName = deviceDataHelper.getOptionalDeviceNameByUserIdandDeviceName(Constants.USER_ID,
                edScaleNameOptionalData.getText().toString(), Constants.SBF73DeviceConfiguration.getId());
        if (edScaleNameOptionalData.getText().toString().equals("")) {
            tvValidation.setVisibility(View.INVISIBLE);
            updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
        } else if (isSameOptionalName > 0) {
            tvValidation.setVisibility(View.VISIBLE);
            tvValidation.setText(getResources().getString(R.string.BF800_Scale_SameOptionalNameForDifferentScale));
            return;
        } else {
            tvValidation.setVisibility(View.INVISIBLE);
            updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
        }
        super.finish();
        // Set only when the screen actually closes; a name clash returns before this.
        Constants.IS_NEW_TASK = true;
    }

    private void updateOptionalScaleName(String optionalDeviceName) {
        // Nothing happens when the name is unchanged. A changed name is written to the database
        // only if the configuration has a positive id and a non-empty udid; otherwise it changes
        // only in memory.
        if (!optionalDeviceName.equals(Constants.SBF73DeviceConfiguration.getOptionalDeviceName())) {
            Constants.SBF73DeviceConfiguration.setOptionalDeviceName(optionalDeviceName);
            if (Constants.SBF73DeviceConfiguration.getId() > 0 && !TextUtils.isEmpty(Constants.SBF73DeviceConfiguration.getUdid())) {
                deviceDataHelper.updateDeviceClientRelationship(Constants.SBF73DeviceConfiguration);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached configuration right away, before fresh scale info arrives.
        setInitialData();
        mBleApi = checkConnectionStatus(this, "SBF73", mBleApi);
        if (mBleApi == null) {
            onDeviceDisconnected(new SBF73DeviceDisconnected());
        }
        // Rebuilt here if missing so that finish and the GetScaleInfo handler have a helper.
        if (deviceDataHelper == null) {
            deviceDataHelper = new DeviceDataHelper(this);
        }
    }

    @Override
    protected void onPause() {
        // The timeout is removed and the dialog closed so neither outlives the pause, then
        // notifications are unregistered.
        mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        BleApi.unRegisterForNotifications(this);
        super.onPause();
    }
}
