// The start: Robolectric stands in for the phone. It starts the stubs/ group server on 127.0.0.1,
// points the app's own "server" setting at it, launches MainActivity (DustApp comes from the
// manifest, as on a device) and prints the texts of the first screen. Run by the README's start
// command; its name keeps it out of the test run.
package com.galletro.dustcompanion.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galletro.dustcompanion.DustApp
import com.galletro.dustcompanion.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DustStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        GroupServer().start().use { server ->
            ApplicationProvider.getApplicationContext<DustApp>().prefs.edit().putString("server", server.url).commit()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                println("Dust Companion is running against the group server at ${server.url}; its first screen shows:")
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  " + it.text) }
            }
        }
    }
}
