/*
 * Startup activity that records "AppStart" as ApplicationMode in the "PermissionStatus"
 * preferences, calls checkAndCreateLogFolder, then opens SplashScreen and finishes itself.
 */
package com.cydezo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.cydezo.deviceClass.dashboard.BaseActivity;

import de.elmetix.healthcoach.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialSplashScreen extends BaseActivity {

    private final Logger log = LoggerFactory.getLogger(InitialSplashScreen.class);
    private static final String TAG = InitialSplashScreen.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_initial_splash_screen);
        SharedPreferences mPermissionPref = getSharedPreferences("PermissionStatus", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPermissionPref.edit();
        //set application mode as "AppStart".
        editor.putString("ApplicationMode", "AppStart");
        // commit writes synchronously, so the mode is stored before SplashScreen starts.
        editor.commit();
        //creates the Log folder if needed.
        checkAndCreateLogFolder();
        //start the Splash Screen.
        startSplashScreen();
    }

    private void startSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from SplashScreen does not
        // return here.
        finish();
    }
}
