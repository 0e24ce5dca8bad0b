/*
 * Launch activity that records the app as starting in shared preferences, prepares the log folder,
 * then opens SplashScreen and closes itself.
 */
package com.cydezo.appLaunch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R

class InitialSplashScreen : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_splash_screen)

        val permissionStatus = getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE)
        val editor = permissionStatus.edit()
        editor.putString("ApplicationMode", "AppStart")
        // commit() writes synchronously, so "AppStart" is stored before the next screen is opened.
        editor.commit()

        checkAndCreateLogFolder()
        startSplashScreen()
    }

    private fun startSplashScreen() {
        val intent = Intent(this@InitialSplashScreen, SplashScreen::class.java)
        startActivity(intent)
        // finish() removes this screen from the back stack, so Back never returns to it.
        finish()
    }
}
