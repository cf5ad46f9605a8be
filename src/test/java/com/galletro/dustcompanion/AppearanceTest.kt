package com.galletro.dustcompanion

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboSplashScreen

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule val dust = DustTestSupport()

    /** The style the running composition laid the text out with. */
    private fun styleOf(text: String): TextStyle {
        val results = mutableListOf<TextLayoutResult>()
        dust.compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style
    }

    /** The shape the button holding the text is clipped to. */
    private fun shapeOf(text: String): Shape = dust.compose.onNodeWithText(text).fetchSemanticsNode().layoutInfo
        .getModifierInfo().map { it.modifier }.filterIsInstance<InspectableValue>()
        .first { it.nameFallback == "graphicsLayer" && it.inspectableElements.any { e -> e.name == "clip" && e.value == true } }
        .inspectableElements.first { it.name == "shape" }.value as Shape

    private fun configure(vararg choices: String, open: String = "Appearance & configuration", close: String = "Close") {
        dust.compose.onNodeWithText(open).performScrollTo().performClick()
        choices.forEach { dust.compose.onNodeWithText(it).performScrollTo().performClick() }
        dust.compose.onNodeWithText(close).performClick()
        dust.waitFor { true }
    }

    @Test
    fun skinDesignAndFontShapeTheScreenAndSurviveARestart() {
        dust.waitFor { dust.state.ready }
        configure("Ocean", "Journal", "Serif")
        repeat(2) {
            // The submit button: dark theme text on the skin's accent, clipped to the design's corners.
            assertEquals(appSkin("Ocean").background, styleOf("Sign in").color)
            assertEquals(FontFamily.Serif, styleOf("Sign in").fontFamily)
            assertEquals(RoundedCornerShape(12.dp), shapeOf("Sign in"))
            dust.restart()
        }
        assertEquals(R.style.Theme_Dust_Starting_Ocean_Dark, (dust.activity.splashScreen as RoboSplashScreen).splashScreenTheme)
    }

    @Test
    fun togglesDarkAndBrightFromTheHeader() {
        dust.waitFor { dust.state.ready }
        dust.compose.onNodeWithContentDescription("Bright theme").performClick()
        assertEquals(Color.White, styleOf("Sign in").color)
        dust.restart()
        assertEquals(Color.White, styleOf("Sign in").color)
        assertEquals(R.style.Theme_Dust_Starting_Forest_Light, (dust.activity.splashScreen as RoboSplashScreen).splashScreenTheme)
        dust.compose.onNodeWithContentDescription("Dark theme").performClick()
        assertEquals(appSkin("Forest").background, styleOf("Sign in").color)
    }

    @Test
    fun switchesToHebrewAndBack() {
        dust.waitFor { dust.state.ready }
        configure("עברית", close = "סגירה")
        dust.compose.onNodeWithText("כניסה").assertExists()
        assertEquals(LayoutDirection.Rtl, dust.compose.onNodeWithText("כניסה").fetchSemanticsNode().layoutInfo.layoutDirection)
        dust.restart()
        configure("אַנגְלִית", open = "מראה ותצורה")
        dust.compose.onNodeWithText("Sign in").assertExists()
        assertEquals(LayoutDirection.Ltr, dust.compose.onNodeWithText("Sign in").fetchSemanticsNode().layoutInfo.layoutDirection)
    }
}
