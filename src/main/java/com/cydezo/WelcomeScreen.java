/*
 * Hosts a two-tab start page that swaps the sign-up fragment (EmailInfoScreen) and the login
 * fragment (LogInScreen) inside layout_fragment. onCreate picks the first fragment from the launch
 * intent's extras, and the two buttons then switch fragments while their selected state and
 * colours track which tab is active. onResume reapplies a locale. Cloud sessions launched from the
 * splash screen get Constants.LANGUAGE; all others compare the JVM default locale with the system
 * properties and may fall back to en-GB, refreshing the button labels. Both fragment instances are
 * created once and reused by every transaction.
 */
package com.cydezo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.cydezo.healthcoach.login.LogInScreen;
import com.cydezo.healthcoach.registration.EmailInfoScreen;

import de.elmetix.healthcoach.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class WelcomeScreen extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = WelcomeScreen.class.getSimpleName();
    /**
     * Compared against the integer "From" extra in checkForDetails and onResume.
     */
    public static final int FROM_SPLASH_SCREEN = 1;

    private FragmentManager fragmentManager = null;
    /**
     * Both fragments are built once, so arguments set in checkForDetails stay with the instance
     * reused by later tab switches.
     */
    private Fragment emailInfoScreenFragment = new EmailInfoScreen();
    private Fragment loginScreenFragment = new LogInScreen();

    private Button btn_signup = null;
    private Button btn_login = null;
    private Intent mIntent = null;

    private CommonDataHelper commonDataHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        commonDataHelper = new CommonDataHelper(this);
        fragmentManager = getSupportFragmentManager();
        btn_signup = (Button) findViewById(R.id.btn_fragment_signup);
        btn_login = (Button) findViewById(R.id.btn_fragment_login);
        btn_signup.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        // Sign-up starts selected, matching the EmailInfoScreen fallback used when the intent says
        // nothing else.
        btn_signup.setSelected(true);

        mIntent = getIntent();

        // The returned value is discarded; this call only logs the system locale properties.
        getDefaultLocale();

        checkForDetails();

    }

    /**
     * Picks the first fragment from the launch intent. A "Class" extra names the fragment;
     * SIGNUP_CLOUD coming from the splash screen with User 1 or 2 locks the page to sign-up or
     * login. Any other nonzero User value shows no fragment; every remaining case falls back to
     * EmailInfoScreen.
     */
    private void checkForDetails() {
        if (mIntent != null) {
            if (mIntent.getStringExtra("Class") != null) {
                // This route forwards every intent extra to the sign-up fragment, while the splash
                // route below passes only the User value.
                if (mIntent.getStringExtra("Class").equals("EmailInfoScreen")) {
                    Bundle bundle = mIntent.getExtras();
                    emailInfoScreenFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                } else if (mIntent.getStringExtra("Class").equals("LogInScreen")) {
                    fragmentManager.beginTransaction().replace(R.id.layout_fragment, loginScreenFragment, "LogInScreen").commit();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                }
            } else if (mIntent.getStringExtra("SIGNUP_CLOUD") != null) {
                if (mIntent.getStringExtra("SIGNUP_CLOUD").equals("SIGNUP_CLOUD")) {
                    if (mIntent.getIntExtra("From", 0) == FROM_SPLASH_SCREEN) {
                        if (mIntent.getIntExtra("User", 0) != 0) {
                            if (mIntent.getIntExtra("User", 0) == 1) {
                                btn_signup.setSelected(true);
                                btn_signup.setTextColor(this.getResources().getColor(R.color.ilink_white));
                                // Making login unclickable keeps the user on sign-up for this
                                // launch.
                                btn_login.setClickable(false);
                                Bundle bundle = new Bundle();
                                bundle.putInt("User", 1);
                                emailInfoScreenFragment.setArguments(bundle);
                                btn_login.setSelected(false);
                                btn_login.setTextColor(this.getResources().getColor(R.color.overview_module_name));
                                fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                            } else if (mIntent.getIntExtra("User", 0) == 2) {
                                btn_login.setSelected(true);
                                btn_login.setTextColor(this.getResources().getColor(R.color.ilink_white));
                                // Symmetric to the User 1 case: sign-up is disabled so only login
                                // can be used.
                                btn_signup.setClickable(false);
                                btn_signup.setSelected(false);
                                btn_signup.setTextColor(this.getResources().getColor(R.color.overview_module_name));
                                fragmentManager.beginTransaction().replace(R.id.layout_fragment, loginScreenFragment, "LogInScreen").commit();
                            }
                        } else {
                            fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                        }
                    } else {
                        fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                    }
                } else {
                    fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                }
            } else {
                fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
            }
        } else {
            fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_fragment_signup:
                // A tap on an already selected tab is ignored. Checking isPressed on the other
                // button blocks a switch while both buttons are being touched.
                if (!btn_signup.isSelected() && !btn_login.isPressed()) {
                    btn_signup.setSelected(true);
                    btn_signup.setTextColor(this.getResources().getColor(R.color.ilink_white));
                    btn_login.setSelected(false);
                    btn_login.setTextColor(this.getResources().getColor(R.color.overview_module_name));
                    // When a fragment with that tag is already attached, the method pops the back
                    // stack up to and including an entry of that name instead of replacing again.
                    if (fragmentManager.findFragmentByTag("EmailInfoScreen") == null)
                        fragmentManager.beginTransaction().replace(R.id.layout_fragment, emailInfoScreenFragment, "EmailInfoScreen").commit();
                    else
                        fragmentManager.popBackStack("EmailInfoScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                break;
            case R.id.btn_fragment_login:
                if (!btn_login.isSelected() && !btn_signup.isPressed()) {
                    btn_login.setSelected(true);
                    btn_login.setTextColor(this.getResources().getColor(R.color.ilink_white));
                    btn_signup.setSelected(false);
                    btn_signup.setTextColor(this.getResources().getColor(R.color.overview_module_name));
                    if (fragmentManager.findFragmentByTag("LogInScreen") == null)
                        fragmentManager.beginTransaction().replace(R.id.layout_fragment, loginScreenFragment, "LogInScreen").commit();
                    else
                        fragmentManager.popBackStack("LogInScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cloud sessions opened from the splash screen use the stored app language; other cloud
        // launches leave the locale untouched.
        if(Constants.IS_CLOUD) {
            if (mIntent.getIntExtra("From", 0) == FROM_SPLASH_SCREEN) {
                /*
                    Update the locale when resuming the WelcomeScreen activity.
                */
                Utilities.setLocale(Constants.LANGUAGE,this);
            }
        }else {
            // The default locale is rewritten to the property format, so "de_DE" becomes "de-DE"
            // for comparison with getDefaultLocale.
            changeDeviceLocale(Locale.getDefault().toString().replace("_", "-"), getDefaultLocale());
        }
    }

    /**
     * Runs getprop for the language and country properties and joins them with '-', so "en" and
     * "US" give "en-US". An IOException returns whatever was built so far, which is "" if the
     * first call fails.
     */
    private String getDefaultLocale() {
        String language = "";
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"getprop", "persist.sys.language"});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            language = in.readLine();
            p = Runtime.getRuntime().exec(new String[]{"getprop", "persist.sys.country"});
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String country = in.readLine();
            language += "-" + country;

            Log.d(TAG, "Device Locale : " + language);

            p.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return language;
    }

    /**
     * Acts only when the JVM and system locales differ, ignoring case. It stores the chosen locale
     * in Constants.SystemLanguage, applies it, and reloads the button labels that were set under
     * the old locale.
     */
    private void changeDeviceLocale(String deviceLocale, String SystemLocale) {
        if (!SystemLocale.equalsIgnoreCase(deviceLocale)) {
            if(commonDataHelper == null){
                commonDataHelper = new CommonDataHelper(this);
            }
            String supportedLocale = SystemLocale;
            // An unsupported system locale becomes en-GB, except hr-HR, which is kept even when
            // the helper rejects it. For example, "xx-YY" unsupported leads to "en-GB".
            if(!commonDataHelper.checkDeviceLocaleSupported(SystemLocale) && !(SystemLocale.equalsIgnoreCase("hr-HR"))){
                supportedLocale = "en-GB";
            }

            Log.d(TAG, "Device Locale: " + supportedLocale);

            //update the language code
            Constants.SystemLanguage =supportedLocale;

            Utilities.setLocale(supportedLocale, this);

            if(btn_signup != null)
                btn_signup.setText(getString(R.string.Welcome_Btn_Registration));
            if(btn_login != null)
                btn_login.setText(getString(R.string.Welcome_Btn_Login));
        }
    }

}
