/*
 * Colors a window's system bar area and sets the navigation bar icon style for light or dark mode.
 * The WindowColor value picks a color resource, which is painted on the decor view from SDK 35
 * onward or set as the status bar color before that. The bars are then adjusted through
 * WindowInsetsController from SDK 30 onward, or through system UI flags on older versions.
 */
@file:JvmName("SHCActivityKt")

package com.cydezo.deviceClass.dashboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.dalnenor.bleapi.R

fun configureWindow(
    context: Context,
    window: Window?,
    color: Enumeration.WindowColor
) {
    if (window == null) {
        throw IllegalArgumentException("Context, Window, or ColorProvider cannot be null")
    }

    val statusBarColor: Int = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Any value other than the two listed gives resource id 0; both branches pick the same
            // id and add the same flag.
            if (color == Enumeration.WindowColor.MAIN_BG_BLUEGRAY) R.color.main_bg_bluegray
            else if (color == Enumeration.WindowColor.COMMON_BG_BLUEGRAY) R.color.common_bg_bluegray else 0
        }
        else -> {
            val navbarColor = if (color == Enumeration.WindowColor.MAIN_BG_BLUEGRAY) R.color.main_bg_bluegray
            else if (color == Enumeration.WindowColor.COMMON_BG_BLUEGRAY) R.color.common_bg_bluegray else 0
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            navbarColor
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        window.decorView.setBackgroundColor(ContextCompat.getColor(context, statusBarColor))
    } else {
        window.statusBarColor = ContextCompat.getColor(context, statusBarColor)
    }

    // Masks uiMode down to its night bits: for example, uiMode 0x21 masked with 0x30 gives 0x20,
    // which equals UI_MODE_NIGHT_YES, so dark mode is true.
    val isDarkMode = context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val statusBarContentColor = if (isDarkMode) Color.BLACK else Color.WHITE


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.let { controller ->
            if (statusBarContentColor == Color.WHITE) {
                controller.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
        }
    } else {
        // Before SDK 30, the light navigation bar bit is set in light mode and cleared in dark
        // mode, and the other flags are kept.
        window.decorView.systemUiVisibility = if (statusBarContentColor == Color.WHITE) {
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
    }
}
