package com.galletro.dustcompanion

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * The app's theme from the chosen skin, design and font; dark starts from the "dark" setting that
 * MainActivity also reads for the splash, and Hebrew lays the screen out right to left.
 */
@Composable
fun DustTheme(model: AppModel) {
    val dark = remember { mutableStateOf(model.app.prefs.getBoolean("dark", true)) }
    val skin = appSkin(model.skin.value)
    val scheme = skin.scheme(dark.value)
    val hebrew = model.language.value == "he"
    MaterialTheme(
        colorScheme = scheme,
        shapes = appShapes(model.design.value),
        typography = appTypography(model.font.value),
    ) {
        CompositionLocalProvider(
            LocalHebrew provides hebrew,
            LocalLayoutDirection provides if (hebrew) LayoutDirection.Rtl else LocalLayoutDirection.current,
        ) {
            DustThemeSurfaceContent(scheme, model, LocalContext.current as? ComponentActivity, skin, dark).Content()
        }
    }
}
