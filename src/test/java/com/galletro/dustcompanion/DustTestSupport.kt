package com.galletro.dustcompanion

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galletro.dustcompanion.stubs.GroupServer
import org.junit.Assert.assertNull
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Shared test support; use it as `@get:Rule val dust = DustTestSupport()`. For each test it starts a
 * stubs/ GroupServer, points the app's own "server" setting (prefs "settings"/"server") at it and
 * launches MainActivity; afterwards it closes both.
 * - compose: the compose rule (onNodeWithText …); server: the GroupServer; app: the DustApp.
 * - activity, model, state: the running MainActivity, its AppModel and the current UiState.
 * - waitFor { condition }: idles the main looper and compose until condition() holds (fails after 10 s).
 * - signIn(email, password, nickname, register = true, remember = false): model.authenticate against
 *   the server, waiting until the profile is loaded; returns the profile's id.
 * - restart(): ends MainActivity, runs DustApp.onCreate again as a new process would, launches a new one.
 */
class DustTestSupport : TestRule {
    val compose = createEmptyComposeRule()
    lateinit var server: GroupServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    val app: DustApp get() = ApplicationProvider.getApplicationContext()
    val activity: MainActivity get() {
        var current: MainActivity? = null
        scenario.onActivity { current = it }
        return current!!
    }
    val model: AppModel get() = activity.model
    val state: UiState get() = model.state.value

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            server = GroupServer().start()
            try {
                app.prefs.edit().putString("server", server.url).commit()
                // AndroidViewModelFactory caches the first test's Application in a static; each test has its own.
                org.robolectric.util.ReflectionHelpers.setStaticField(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                scenario = ActivityScenario.launch(MainActivity::class.java)
                try {
                    base.evaluate()
                } finally {
                    scenario.close()
                }
            } finally {
                server.close()
            }
        }
    }, description)

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting; state: $state" }
            Thread.sleep(10)
        }
    }

    fun signIn(
        email: String,
        password: String = "a long secret phrase",
        nickname: String = email.substringBefore('@'),
        register: Boolean = true,
        remember: Boolean = false,
    ): String {
        model.authenticate(server.url, email, password, nickname, "", "", remember, register)
        waitFor { !state.busy && (state.profile != null || state.error != null) }
        assertNull(state.error)
        return state.profile!!.getString("id")
    }

    fun restart() {
        scenario.close()
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor { state.ready }
    }
}
