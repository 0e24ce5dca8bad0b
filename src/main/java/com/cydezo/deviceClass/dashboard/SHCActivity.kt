/*
 * Serves as a base activity that applies the chosen app language and the window layout to every
 * screen built on it. attachBaseContext runs first and wraps the base context in a configuration
 * for LANGUAGE when that is set. onCreate then fits the content view to the system bars and colors
 * the window. It also creates the shared SHC_LOCALE and FORMATTER_HELPER objects when they are
 * missing, and passes the language to SHC_LOCALE together with the device's separator and meridian
 * strings.
 */
package com.cydezo.deviceClass.dashboard

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.helperclasses.localeManager.FormatterHelper
import com.obbetia.connect.healthmanager.helperclasses.localeManager.SHCLocale
import com.cydezo.common.utility.Utility
import java.util.Locale

abstract class SHCActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pass root layout to the utility to setup Edge-to-Edge for Android 15+
        setupWindowInsets(rootLayout)

        // Created only when missing, so the first activity to start makes these objects and later
        // activities reuse them.
        if (com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE == null) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE = SHCLocale()
        }

        if (com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER == null) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER =
                FormatterHelper()
        }

        // A null or empty LANGUAGE leaves the locale object as it was.
        if (null != LANGUAGE && LANGUAGE!!.isNotEmpty()) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(
                LANGUAGE,
                this@SHCActivity,
                Utilities.getSeparator(this@SHCActivity),
                Utilities.getStringMeridian(this@SHCActivity)
            )
        }
    }

    /**
     * Looks up android.R.id.content on every access, which is the view that holds the layout set
     * by setContentView.
     */
    private val rootLayout: View?
        get() = window.decorView.findViewById<View>(android.R.id.content)

    /**
     * Utility to handle Edge-to-Edge (Android 15 / SDK 35+) mandatory changes.
     */
    protected fun setupWindowInsets(rootView: View?) {
        // Handle Edge-to-Edge for Android 15 (SDK 35) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Returning here also skips configureWindow below, so on SDK 35 and above a missing
            // root view leaves the window colors unset; below SDK 35, configureWindow always runs.
            if (rootView == null) return

            rootView.fitsSystemWindows = false
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
                // Get the insets for the System Bars and for the Navigation Bars
                val statusBarInsets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val navBarInsets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val layoutParams = v.layoutParams

                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    val mlp = layoutParams
                    // Apply top margin to avoid being cut off by the status bar
                    mlp.topMargin = statusBarInsets.top
                    // The left and right margins also come from the system bar insets, so the
                    // content stays clear of bars on either side.
                    mlp.leftMargin = statusBarInsets.left
                    mlp.rightMargin = statusBarInsets.right
                    // Apply bottom margin to avoid being cut off by the navigation bar
                    mlp.bottomMargin = navBarInsets.bottom
                    // Assigning the layout params again makes the view lay out once more with the
                    // new margins.
                    v.layoutParams = layoutParams
                }
                // Consume insets so they don't propagate to child views unnecessarily
                WindowInsetsCompat.CONSUMED
            }
        }

        configureWindow(
            this@SHCActivity,
            window,
            Enumeration.WindowColor.MAIN_BG_BLUEGRAY
        )
    }

    override fun attachBaseContext(newBase: Context) {
        if (null != LANGUAGE && LANGUAGE!!.isNotEmpty()) {
            // Runs before onCreate, so the resources this activity loads already use this locale.
            val locale = Utility.getLocale(LANGUAGE)
            super.attachBaseContext(applyLocale(newBase, locale))
        } else super.attachBaseContext(newBase)
    }

    // Apply a copy of the override configuration
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            super.applyOverrideConfiguration(Configuration(overrideConfiguration))
        } else {
            // A null override is passed to the base class unchanged.
            super.applyOverrideConfiguration(overrideConfiguration)
        }
    }

    private fun applyLocale(context: Context, locale: Locale): Context {
        // Changes the default locale for the whole process, not only for this activity, before it
        // builds a context whose configuration carries the locale.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

}
