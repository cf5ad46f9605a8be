/*
 * Tests of live location sharing through SharingService: choosing a group and starting, fixes
 * reaching the server and another member, pause, resume and stop, failures while dust.server is
 * down, a pending stop retried by a new app, and sign-out or offline mode ending sharing.
 * Robolectric records service starts but runs none, so deliver() feeds each recorded intent to one
 * ServiceController, the way a single running service would receive it. SharingState is global, so
 * it is reset before each test.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @get:Rule val dust = DustTestSupport()
    private val compose get() = dust.compose
    private val gps get() = shadowOf(dust.app.getSystemService(LocationManager::class.java))
    /**
     * Null while no service runs. deliver creates it and clears it again.
     */
    private var service: ServiceController<SharingService>? = null
    /**
     * Set only by start, so reading it without start throws.
     */
    private lateinit var group: String

    @Before
    fun grantLocation() {
        // SharingState outlives a single test, so each test starts from STOPPED with no groups and
        // no notice.
        SharingState.mode.value = SharingMode.STOPPED
        SharingState.groups = emptyList()
        SharingState.notice.value = ""
        shadowOf(dust.app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Hands each command the app sent to SharingService to the one running service, as Android does. */
    private fun deliver() {
        while (true) {
            // Each read consumes one recorded start. The loop ends when none are left.
            val intent = shadowOf(dust.app).nextStartedService ?: return
            // The first intent creates the service, and later ones reuse it.
            val controller = service ?: Robolectric.buildService(SharingService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 0)
            // A service that stopped itself is destroyed and forgotten, so the next intent creates
            // a fresh one.
            if (shadowOf(controller.get()).isStoppedBySelf) service = null.also { controller.destroy() }
        }
    }

    /**
     * deliver runs inside the condition, because the app can send commands at any time during the
     * wait.
     */
    private fun until(mode: SharingMode) = dust.waitFor { deliver(); SharingState.mode.value == mode }
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Counts the sessions whose flag is true.
     */
    private val activeSessions get() = dust.server.trackingSessions.values.count { it }

    /** Signs in as ada, creates a group, chooses it in the dialog and starts sharing. */
    private fun start(down: Boolean = false) {
        dust.signIn("ada@example.org")
        dust.model.createGroup("Ridge")
        dust.waitFor { dust.state.selected != null && compose.onAllNodesWithText("Share").fetchSemanticsNodes().isNotEmpty() }
        group = dust.state.selected!!
        click("Share")
        dust.waitFor { compose.onAllNodesWithText("Choose who sees you").fetchSemanticsNodes().isNotEmpty() }
        // The only toggle inside the dialog is the group's checkbox, which makes the button read
        // "Share with 1 group(s)".
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        // The server goes down after the group is chosen but before confirming, so only the start
        // request meets it.
        dust.server.down = down
        click("Share with 1 group(s)")
        // When the server is down, no wait happens here; the caller waits for the notice instead.
        if (!down) until(SharingMode.PUBLISHING)
    }

    private fun fix(latitude: Double) {
        // The service asks for a fix every 2 s at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 35.2
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Waits until the service has taken this exact latitude as its local fix.
        dust.waitFor { SharingState.local.value?.latitude == latitude }
    }

    @Test
    fun choosesAGroupAndStarts() {
        start()
        assertEquals(listOf(group), SharingState.groups)
        assertEquals(1, activeSessions)
        dust.waitFor { compose.onAllNodesWithText("Sharing live location").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFixReachesTheServerAndAnotherMember() {
        start()
        fix(31.7)
        dust.waitFor { dust.server.positionOf(group, "ada@example.org") != null }
        val bea = dust.member("bea@example.org", group)
        // Waits at most 10 s for bea's first snapshot message.
        val snapshot = runBlocking { withTimeout(10_000) { bea.live(group).first { it.getString("type") == "snapshot" } } }
        val ada = snapshot.getJSONArray("members").objects().first { it.getString("nickname") == "ada" }
        assertEquals(31.7, ada.getJSONObject("position").getDouble("latitude"), 1e-9)
    }

    @Test
    fun pausesResumesAndStops() {
        start()
        fix(31.1)
        dust.waitFor { dust.server.positionsPublished == 1 }
        click("Pause")
        until(SharingMode.PAUSED)
        fix(31.2)
        // A fix while paused is not published, so the count stays at 1.
        assertEquals(1, dust.server.positionsPublished)
        click("Resume")
        until(SharingMode.PUBLISHING)
        fix(31.3)
        dust.waitFor { dust.server.positionsPublished == 2 }
        click("Stop")
        until(SharingMode.STOPPED)
        // Stop must both end the server session and clear pendingStop.
        dust.waitFor { activeSessions == 0 && !dust.app.pendingStop.value }
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun aStartTheServerCannotAnswerEndsWithANotice() {
        start(down = true)
        dust.waitFor { deliver(); SharingState.notice.value.startsWith("Sharing could not start") }
        assertEquals(SharingMode.STOPPED, SharingState.mode.value)
        // The stopped service must leave no GPS listener registered.
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).none { it is SharingService })
        // A start that failed leaves no revocation behind to retry.
        assertNull(dust.app.vault.read("pending-stop", "revocation"))
    }

    @Test
    fun aStopWhileTheServerIsDownIsRetriedByANewApp() {
        start()
        dust.server.down = true
        click("Stop")
        until(SharingMode.STOPPED)
        // The stop that failed is kept in the vault for a later retry.
        assertNotNull(dust.app.vault.read("pending-stop", "revocation"))
        val next = DustApp()
        // The second DustApp gets the same base context, so it reads the same files and vault,
        // like a new process.
        ReflectionHelpers.callInstanceMethod<Any>(next, "attachBaseContext", ClassParameter.from(Context::class.java, dust.app.baseContext))
        next.onCreate()
        assertTrue(next.pendingStop.value)
        dust.server.down = false
        // Once the server is back, the new app's retry ends the session and clears its
        // pendingStop.
        dust.waitFor { activeSessions == 0 && !next.pendingStop.value }
    }

    @Test
    fun signOutAndOfflineModeStopSharing() {
        start()
        dust.model.signOut()
        until(SharingMode.STOPPED)
        // The account already exists, so it only signs in.
        dust.signIn("ada@example.org", register = false)
        dust.waitFor { compose.onAllNodesWithText("Share").fetchSemanticsNodes().isNotEmpty() }
        click("Share")
        until(SharingMode.PUBLISHING)
        // Kept so the test can check afterwards that this instance stopped listening.
        val running = service!!.get()
        dust.model.enterOffline()
        until(SharingMode.STOPPED)
        assertFalse(running in gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
    }
}
