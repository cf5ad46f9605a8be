/*
 * The app's single activity ties tile downloads to its visibility and shows the chosen skin's
 * splash theme. onStart marks downloads as foreground, and onStop clears that and pauses them
 * unless the stop is only a configuration change. onCreate reads the skin and dark-mode settings
 * before the splash is installed, then hands the UI to DustTheme with the shared model.
 */
package com.galletro.dustcompanion

import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    internal val model: AppModel by viewModels()

    override fun onStart() {
        super.onStart()
        (application as DustApp).topoDownloads.foreground = true
    }

    override fun onStop() {
        // Rotation and other configuration changes skip this, so downloads keep running while the
        // activity is recreated.
        if (!isChangingConfigurations) {
            val downloads = (application as DustApp).topoDownloads
            downloads.foreground = false
            downloads.pauseAll()
        }
        super.onStop()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The theme must be set before installSplashScreen and super.onCreate so the splash uses
        // it; "Forest" and dark are the defaults.
        setTheme(appSkin(prefs.getString("skin", "Forest")).splash(prefs.getBoolean("dark", true)))
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later the system splash also gets the same theme.
            splashScreen.setSplashScreenTheme(appSkin(prefs.getString("skin", "Forest")).splash(prefs.getBoolean("dark", true)))
        }
        splash.setOnExitAnimationListener { provider ->
            if (ValueAnimator.areAnimatorsEnabled()) {
                provider.view.animate().alpha(0f).setDuration(180).withEndAction { provider.remove() }.start()
            } else provider.remove()
        }
        setContent { DustTheme(model) }
    }
}
