/*
 * Fills the window with the scheme's background colour and shows DustScreen with the current dark
 * flag and a handler for changing it. The handler updates the shared dark state first, so the UI
 * recomposes at once, and then saves the choice under the "dark" preference. On Android 12 (API
 * 31, S) and later, it also updates the splash theme and the app-wide night mode.
 */
package com.galletro.dustcompanion

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class DustThemeSurfaceContent(
    private val scheme: ColorScheme,
    private val model: AppModel,
    private val activity: ComponentActivity?,
    private val skin: AppSkin,
    private val dark: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Surface(Modifier.fillMaxSize(), color = scheme.background) {
            val isDark = dark.value
            DustScreen(
                model,
                isDark,
                { newValue ->
                    dark.value = newValue
                    // apply() writes asynchronously, so the toggle does not block on disk.
                    model.app.prefs.edit().putBoolean("dark", newValue).apply()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activity?.splashScreen?.setSplashScreenTheme(skin.splash(newValue))
                    }

                    // Sends the same choice to UiModeManager as the app-wide night mode, which,
                    // like the splash call, exists only from API 31.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        (model.app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setApplicationNightMode(
                            if (newValue) {
                                UiModeManager.MODE_NIGHT_YES
                            } else {
                                UiModeManager.MODE_NIGHT_NO
                            },
                        )
                    }
                },
            )
        }
    }
}
