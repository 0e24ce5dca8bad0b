/*
 * Displays stored blood pressure values (systolic, diastolic, pulse) read through
 * BlutDruckDataHelper, along with a grade label and a coloured indicator dot, on a portrait-locked
 * screen. onCreateView inflates the layout, looks up the views, builds the indicator table and, if
 * the device reports Bluetooth LE, obtains the BleApi instance. onResume fills the labels and
 * values through updateView and registers with the BleApi notification bus, and onPause
 * unregisters. While registered, two bus events rerun the refresh on the UI thread. The shared
 * static flag Constants.UPDATE_BLUTDRUCK_GUAGE decides whether a refresh also runs the
 * number-formatting pass.
 */
package com.cydezo.healthcoach.overview;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressureGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateGuageHeaderEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureFragment extends Fragment {

    private static final String          TAG                 = "BloodPressureFragment";
    private final        Logger          log                 = LoggerFactory.getLogger(BloodPressureFragment.class);
    /**
     * sys, dia and puls keep the last values read in setInitialData; 0 is treated as "no value"
     * and shown as "-".
     */
    private int sys                 = 0;
    private int dia                 = 0;
    private int puls                = 0;
    /**
     * Starts empty, so until data is read the status text is "-" and the indicator uses the
     * no-value dot.
     */
    private String grade               = "";
    private View             bloodPressureFragment = null;
    private TextView         tvSystolicValueBP     = null, tvDiastolicValueBP = null, tvWhoStatusBP = null, tvPulseValueBP = null,
                             tvPulseUnitBP         = null,
                             tvFirstSquareTextBP   = null, tvSecondSquareTextBP = null, tvThirdSquareTextBP = null, tvFourthSquareTextBP = null,
                             tvBPModuleName        = null;

    private ImageView imgWhoIndicatorBP  = null;

    private Typeface            mDigitalTypeFace  = null;
    private BlutDruckDataHelper blutDruckDataHelper;

    private BleApi mBleApi             = null;
    /**
     * Holds five drawable ids indexed by getDrawableResourseForButton; every entry is 0 until
     * initializeIndicatorImages has run.
     */
    private int[]  buttonIndicatorImages = new int[5];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bloodPressureFragment = inflater.inflate(
                R.layout.fragment_bloodpressure, container, false);

        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final PackageManager packageManager = getActivity().getPackageManager();
        // mBleApi is requested only when the LE feature is present; otherwise it stays null.
        if (packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Get an instance of BleApi
            try {
                mBleApi = BleApi.getInstance(getActivity()
                        .getApplicationContext());
                mBleApi.setScaleDataTransferMode(0);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled.", e);
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported.", e);
                e.printStackTrace();
            }
        }

        // Must run before any setInitialData call, so the grade lookup returns real drawable ids
        // rather than 0.
        initializeIndicatorImages();

        blutDruckDataHelper = new BlutDruckDataHelper(getActivity());

        tvBPModuleName = (TextView) bloodPressureFragment.findViewById(R.id.tvBPModuleName);
        tvSystolicValueBP = (TextView) bloodPressureFragment
                .findViewById(R.id.tvSystolicValueBP);
        tvDiastolicValueBP = (TextView) bloodPressureFragment
                .findViewById(R.id.tvDiastolicValueBP);
        tvPulseValueBP = (TextView) bloodPressureFragment
                .findViewById(R.id.tvPulseValueBP);
        tvFirstSquareTextBP = (TextView) bloodPressureFragment.findViewById(R.id.tvFirstSquareTextBP);
        tvSecondSquareTextBP = (TextView) bloodPressureFragment.findViewById(R.id.tvSecondSquareTextBP);
        tvThirdSquareTextBP = (TextView) bloodPressureFragment.findViewById(R.id.tvThirdSquareTextBP);
        tvFourthSquareTextBP = (TextView) bloodPressureFragment.findViewById(R.id.tvFourthSquareTextBP);

        tvWhoStatusBP = (TextView) bloodPressureFragment
                .findViewById(R.id.tvWhoStatusBP);

        tvPulseUnitBP = (TextView) bloodPressureFragment.findViewById(R.id.tvPulseUnitBP);

        imgWhoIndicatorBP = (ImageView) bloodPressureFragment.findViewById(R.id.imgWhoIndicatorBP);
        // The digital font is applied only to the value fields and the status text, not to the
        // caption labels.
        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");

        tvSystolicValueBP.setTypeface(mDigitalTypeFace);
        tvDiastolicValueBP.setTypeface(mDigitalTypeFace);
        tvWhoStatusBP.setTypeface(mDigitalTypeFace);
        tvPulseValueBP.setTypeface(mDigitalTypeFace);

        return bloodPressureFragment;
    }

    private void setInitialData() {
        // If the helper is null, the fields keep their earlier values (initially 0 and ""), so the
        // screen shows "-" everywhere.
        if (blutDruckDataHelper != null) {
            sys = blutDruckDataHelper.getUserData("sys");
            dia = blutDruckDataHelper.getUserData("dia");
            puls = blutDruckDataHelper.getUserData("puls");
            // The grade depends on both sys and dia together; pulse plays no part in it.
            grade = OverviewScreen.getBloodPressureWhoGrade(sys, dia);
        }

        if (dia == 0) {
            tvDiastolicValueBP.setText("-");
        } else {
            tvDiastolicValueBP.setText(String.valueOf(dia));
        }

        if (sys == 0) {
            tvSystolicValueBP.setText("-");
        } else {
            tvSystolicValueBP.setText(String.valueOf(sys));
        }

        if (puls == 0) {
            tvPulseValueBP.setText("-");
        } else {
            tvPulseValueBP.setText(String.valueOf(puls));
        }


        // Each known grade string maps to its own status text, with "Optimal" using
        // WHOStatus_Optimum; any other string, including "", shows "-".
        if (grade.equals("Normal")) {
            tvWhoStatusBP.setText(R.string.WHOStatus_Normal);
        } else if (grade.equals("HighNormal")) {
            tvWhoStatusBP.setText(R.string.WHOStatus_HighNormal);
        } else if (grade.equals("Optimal")) {
            tvWhoStatusBP.setText(R.string.WHOStatus_Optimum);
        } else if (grade.equals("Grade1")) {
            tvWhoStatusBP.setText(R.string.WHOStatus_Grade1);
        } else if (grade.equals("Grade2")) {
            tvWhoStatusBP.setText(R.string.WHOStatus_Grade2);
        } else if (grade.equals("Grade3")) {
            tvWhoStatusBP.setText(R.string.WHOStatus_Grade3);
        } else {
            tvWhoStatusBP.setText("-");
        }


        // For example, grade "Grade1" selects buttonIndicatorImages[4], which is
        // bp_normal_value_indicator_dot.
        imgWhoIndicatorBP.setImageResource(getDrawableResourseForButton(grade));

    }

    /**
     * Maps a grade string to an index in buttonIndicatorImages. Null or "" gives index 0;
     * "Optimal", "Normal" and "HighNormal" all give index 1; "Grade1" gives 4, "Grade2" gives 2
     * and "Grade3" gives 3. Any other non-empty string leaves resourseID at 0.
     */
    private int getDrawableResourseForButton(String WHOStatus) {

        int resourseID = 0;

        if (WHOStatus != null && !WHOStatus.equals("")) {
            if (WHOStatus.equals("Optimal")) {
                resourseID = buttonIndicatorImages[1];
            } else if (WHOStatus.equals("Normal")) {
                resourseID = buttonIndicatorImages[1];
            } else if (WHOStatus.equals("HighNormal")) {
                resourseID = buttonIndicatorImages[1];
            } else if (WHOStatus.equals("Grade1")) {
                resourseID = buttonIndicatorImages[4];
            } else if (WHOStatus.equals("Grade2")) {
                resourseID = buttonIndicatorImages[2];
            } else if (WHOStatus.equals("Grade3")) {
                resourseID = buttonIndicatorImages[3];
            }
        } else {
            resourseID = buttonIndicatorImages[0];
        }

        return resourseID;
    }

    private void initializeIndicatorImages() {
        buttonIndicatorImages[0] = R.drawable.no_value_indicator_dot;
        buttonIndicatorImages[1] = R.drawable.normal_value_indicator_dot;
        buttonIndicatorImages[2] = R.drawable.high_value_indicator_dot;
        buttonIndicatorImages[3] = R.drawable.veryhigh_value_indicator_dot;
        buttonIndicatorImages[4] = R.drawable.bp_normal_value_indicator_dot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing runs only while attached; the helper is recreated after updateView, so a
        // refresh made while it is null reads no data in that pass.
        if (getActivity() != null) {
            updateView();
            if (blutDruckDataHelper == null)
                blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        }

        // Registration on every resume is paired with unregister in onPause, so bus events reach
        // this fragment only while it is resumed.
        BleApi.getNotificationInstance().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        BleApi.getNotificationInstance().unregister(this);
    }

    /**
     * Sets the caption texts from resources, then loads the values. The null checks guard against
     * a call made before onCreateView has assigned the views.
     */
    private void updateView() {
        if (getActivity() != null) {
            if (tvBPModuleName != null)
                tvBPModuleName.setText(R.string.Btn_BP);

            if (tvFirstSquareTextBP != null)
                tvFirstSquareTextBP.setText(R.string.sys);

            if (tvSecondSquareTextBP != null)
                tvSecondSquareTextBP.setText(R.string.dia);

            if (tvThirdSquareTextBP != null)
                tvThirdSquareTextBP.setText(R.string.BPDatalist_lblWHO);

            if (tvFourthSquareTextBP != null)
                tvFourthSquareTextBP.setText(R.string.BPOverView_lbl_pulse);

            if (tvPulseUnitBP != null)
                tvPulseUnitBP.setText(R.string.min);

            // When the global flag is set, reloadGuage clears it and loads the data without the
            // formatting pass; otherwise the data is loaded and then reformatted.
            if (Constants.UPDATE_BLUTDRUCK_GUAGE) {
                reloadGuage();
            } else {
                setInitialData();
                updateBubbleAndBottomValue();
            }

        }
    }

    private void reloadGuage() {
        Constants.UPDATE_BLUTDRUCK_GUAGE = false;
        setInitialData();
    }

    /**
     * Reads each value back from its TextView and reformats it. A comma becomes a dot, "-" becomes
     * "0.0", and the result is parsed and formatted with no decimals, with zero turned back into
     * "-". For example, "-" becomes "0.0", then 0.0, then "0", then "-"; "120" stays "120". This
     * runs after setInitialData, which has already filled the fields.
     */
    private void updateBubbleAndBottomValue() {
        // DecimalFormat uses the default locale; the pattern "0" prints no fraction, so zero
        // always comes out as "0".
        DecimalFormat formator = new DecimalFormat("0");
        String val = tvDiastolicValueBP.getText().toString();
        val = val.replace(",", ".");
        if (val.equals("-")) {
            val = "0.0";
        }

        String displayVal = formator.format(Double.parseDouble(val));
        // Of these checks, only "0" can match output from pattern "0"; it restores the "-"
        // placeholder for missing values.
        if (displayVal.equalsIgnoreCase("0.0") || displayVal.equalsIgnoreCase("0,0") || displayVal.equalsIgnoreCase("0")) {
            displayVal = "-";
        }
        tvDiastolicValueBP.setText(displayVal);

        val = tvSystolicValueBP.getText().toString();
        val = val.replace(",", ".");
        if (val.equals("-")) {
            val = "0.0";
        }

        displayVal = formator.format(Double.parseDouble(val));
        if (displayVal.equalsIgnoreCase("0.0") || displayVal.equalsIgnoreCase("0,0") || displayVal.equalsIgnoreCase("0")) {
            displayVal = "-";
        }
        tvSystolicValueBP.setText(displayVal);


        val = tvPulseValueBP.getText().toString();
        val = val.replace(",", ".");
        if (val.equals("-")) {
            val = "0.0";
        }

        displayVal = formator.format(Double.parseDouble(val));
        if (displayVal.equalsIgnoreCase("0.0") || displayVal.equalsIgnoreCase("0,0") || displayVal.equalsIgnoreCase("0")) {
            displayVal = "-";
        }
        tvPulseValueBP.setText(displayVal);

    }

    @Subscribe
    public void onUpdateGauge(UpdateBloodPressureGuageEvent event) {
        // runOnUiThread moves the view work onto the UI thread and runs it at once if the caller
        // is already there. It relies on getActivity() being non-null, which the onPause
        // unregister makes likely.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // reloadGuage only calls setInitialData, so this path skips the formatting done in
                // updateBubbleAndBottomValue.
                reloadGuage();
                Constants.UPDATE_BLUTDRUCK_GUAGE = false;
            }
        });
    }

    @Subscribe
    public void onUpdateGaugeHeader(UpdateGuageHeaderEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Reapplies the captions and reloads the values; the shared flag decides which
                // path updateView takes.
                updateView();
            }
        });
    }
}
