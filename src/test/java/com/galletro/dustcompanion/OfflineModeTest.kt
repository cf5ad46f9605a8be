/*
 * Robolectric tests of the offline mode: entering and leaving it, keeping it across a restart,
 * showing a GPS fix and its staleness, camera moves, full screen, local destinations, map failure
 * and retry, saved tile areas, and the tile cache. Location comes from Robolectric's
 * LocationManager shadow. The MapView is found by walking the activity's view tree, and its
 * MapLibreMap is taken from getMapAsync. ShadowNativeMapView.failingStyle and TileHost.hold steer
 * map loading and tile answers from the test.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galletro.dustcompanion.stubs.ShadowNativeMapView
import com.galletro.dustcompanion.stubs.TileHost
import java.io.File
import java.time.Duration
import java.util.concurrent.Semaphore
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.offline.OfflineManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class OfflineModeTest {
    @get:Rule val dust = DustTestSupport()

    /**
     * With substring false, the text must match a node's text in full.
     */
    private fun shows(text: String, substring: Boolean = false) =
        dust.compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the first match, because texts such as "Remove" can appear on more than one node.
     */
    private fun click(text: String) =
        dust.compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * With gps = false, no permission or provider is set up, so the device never gets a fix.
     */
    private fun enterOffline(gps: Boolean = true) {
        if (gps) {
            shadowOf(dust.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            shadowOf(dust.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        dust.waitFor { shows("Use offline mode") }
        click("Use offline mode")
        // Also waiting for the map to load keeps map and camera calls from running against an
        // unloaded map.
        dust.waitFor { shows("Only this device · no sharing") && MapRenderState.loaded.value }
    }

    private fun fix(latitude: Double, longitude: Double, accuracy: Float = 4.8f) {
        // Injecting before the locator listens would reach no listener.
        dust.waitFor { dust.model.offlineLocator.listening }
        shadowOf(dust.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Waits for the latitude with six decimals: 31.7683 shows as "31.768300°".
        dust.waitFor { shows("%.6f°".format(latitude), substring = true) }
    }

    private fun mapView(): MapView {
        // Depth-first search that returns the first MapView in the view tree.
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(dust.activity.window.decorView)!!
    }

    private fun map(): MapLibreMap {
        var found: MapLibreMap? = null
        // The callback must run before getMapAsync returns; otherwise found stays null and the !!
        // throws.
        mapView().getMapAsync { found = it }
        return found!!
    }

    @Test
    fun offlineModeSurvivesRestart() {
        enterOffline(gps = false)
        dust.restart()
        dust.waitFor { shows("Only this device · no sharing") }
        assertTrue(NetworkMode.offline)
    }

    @Test
    fun leaveOfflineReturnsToSignIn() {
        enterOffline(gps = false)
        click("Switch to online")
        dust.waitFor { shows("Use offline mode") }
        // The preference default is true, so reading false shows the key was written as false, not
        // merely left absent.
        assertTrue(!NetworkMode.offline && !dust.app.prefs.getBoolean("offline-mode", true))
    }

    @Test
    fun enableGpsShowsCoordinates() {
        enterOffline()
        click("Stop device GPS")
        dust.waitFor { shows("Enable device GPS") }
        click("Enable device GPS")
        fix(31.7683, 35.2137)
        // An accuracy of 4.8 shows as "±4 m", so the metres are cut off rather than rounded.
        assertTrue(shows("31.768300°, 35.213700° · ±4 m"))
    }

    @Test
    fun oldFixReadsStale() {
        enterOffline()
        fix(31.7683, 35.2137)
        // Moves the main looper 61 s ahead, then the Compose clock 1 s so that a frame redraws the
        // status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        dust.compose.mainClock.advanceTimeBy(1_000)
        dust.waitFor { shows("GPS fix is stale · waiting for an update") }
        assertTrue(!shows("31.768300°", substring = true))
    }

    @Test
    fun findThisDeviceCentresTheMap() {
        enterOffline()
        fix(31.7683, 35.2137)
        // First sets zoom 8, then pans without a zoom. The assertion shows the map keeps zoom 8,
        // so the camera answers moves before centring is tested.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.0, 10.0), 8.0))
        map().moveCamera(CameraUpdateFactory.newLatLng(LatLng(41.0, 11.0)))
        assertEquals(8.0, map().cameraPosition.zoom, 0.0)
        dust.compose.onNodeWithContentDescription("Find this device").performSemanticsAction(SemanticsActions.OnClick)
        // The camera must end within 1 m of the fix.
        dust.waitFor { map().cameraPosition.target!!.distanceTo(LatLng(31.7683, 35.2137)) < 1.0 }
    }

    @Test
    fun fullScreenOpensAndCloses() {
        enterOffline()
        dust.compose.onNodeWithContentDescription("Full screen").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { shows("Offline mode") && MapRenderState.loaded.value }
        dust.compose.onNodeWithTag("full-screen-map").assertExists()
        dust.compose.onNodeWithContentDescription("Exit full screen").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { shows("Only this device · no sharing") }
        dust.compose.onNodeWithTag("full-screen-map").assertDoesNotExist()
    }

    @Test
    fun enteredCoordinatesShowTheDistance() {
        enterOffline()
        fix(31.7683, 35.2137)
        click("Navigate to coordinates")
        dust.waitFor { shows("Local destination") }
        // Only the latitude changes: 31.7783 - 31.7683 = 0.01°, about 1.1 km.
        dust.compose.onNodeWithText("Latitude").performTextReplacement("31.7783")
        click("Save")
        dust.waitFor { shows("1.1 km") }
        click("Clear destination")
        dust.waitFor { !shows("1.1 km") }
    }

    @Test
    fun longPressOnTheMapChoosesADestination() {
        enterOffline(gps = false)
        val view = mapView()
        // The expected point comes from the same projection and pixel, so the displayed values can
        // be compared exactly.
        val expected = map().projection.fromScreenLocation(PointF(100f, 120f))
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 120f, 0))
        // Holding for one second between down and up, at the same point, lasts longer than the
        // platform long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100f, 120f, 0))
        dust.waitFor { shows("Local destination") }
        assertTrue(shows(expected.latitude.toString()) && shows(expected.longitude.toString()))
    }

    @Test
    fun failedMapOffersRetry() {
        // From here the map's style load fails with this message, so the retry path shows.
        ShadowNativeMapView.failingStyle = "No renderer"
        dust.waitFor { shows("Use offline mode") }
        click("Use offline mode")
        dust.waitFor { shows("Map could not load. Saved areas remain available; new areas need internet.") }
        click("Retry map")
        dust.waitFor { MapRenderState.loaded.value && !shows("Retry map") }
    }

    @Test
    fun savedAreaIsListedPausedResumedAndRemoved() {
        enterOffline()
        fix(31.7683, 35.2137)
        click("Save current area offline")
        dust.waitFor { shows("tiles · size depends on terrain detail", substring = true) }
        // Three permits: progress is expected to stop at "3 / " while the remaining tiles wait.
        val hold = Semaphore(3)
        TileHost.hold = hold
        click("Download this area")
        dust.waitFor { shows("My map area") && shows("Downloading · 3 / ", substring = true) }
        click("Pause download")
        dust.waitFor { shows("Paused · resume to finish") }
        // Clearing the hold and releasing a permit lets later tile requests through.
        TileHost.hold = null
        hold.release()
        // A new OfflineManager, as in a new process, lists the area again under its name.
        ReflectionHelpers.setStaticField(OfflineManager::class.java, "instance", null)
        // A second TopoDownloads reads the areas through the new OfflineManager.
        val reopened = TopoDownloads(dust.app)
        dust.waitFor { reopened.areas.value.map { it.name } == listOf("My map area") }
        click("Resume download")
        dust.waitFor { shows("Ready without internet") }
        // Every required resource must be one PNG file on disk, so the file count equals
        // requiredResourceCount.
        val tiles = File(dust.app.filesDir, "map-tiles/opentopomap").walk().count { it.name.endsWith(".png") }
        assertEquals(dust.app.topoDownloads.areas.value[0].status!!.requiredResourceCount, tiles.toLong())
        assertTrue(shows(" MB saved", substring = true) && !shows("0.0 MB saved"))
        click("Remove")
        dust.waitFor { shows("Remove My map area?") }
        // The last "Remove" node is the dialog's confirm button. The first one is the row button
        // clicked above.
        dust.compose.onAllNodesWithText("Remove").run { get(fetchSemanticsNodes().size - 1) }.performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { shows("No named areas yet", substring = true) }
    }

    @Test
    fun tooLargeAreaIsRefused() {
        enterOffline(gps = false)
        click("Save current area offline")
        dust.waitFor { shows("Area too large. Zoom in on the map or choose less detail (maximum 250 tiles per area).") }
        dust.compose.onNodeWithText("Download this area").assertIsNotEnabled()
    }

    @Test
    fun tileIsServedFromItsFileTheSecondTime() {
        val client = TileHost.client()
        // A fixed tile address: zoom 12, x 2446, y 1655.
        val request = Request.Builder().url("https://b.tile.opentopomap.org/12/2446/1655.png").build()
        client.newCall(request).execute().close()
        // A stored tile that the host would not send shows where the second answer comes from.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + ByteArray(25) + byteArrayOf(0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126)
        // The cache path repeats the URL path under map-tiles/opentopomap; the "b" subdomain is
        // not part of it.
        File(dust.app.filesDir, "map-tiles/opentopomap/12/2446/1655.png").writeBytes(png)
        // The answer equals the file's bytes, so the second call is served from disk.
        client.newCall(request).execute().use { assertArrayEquals(png, it.body!!.bytes()) }
    }

    @Test
    fun invalidOrOversizedTilesAreRefused() {
        // Zoom "3" gets bytes that are not an image. Every other request gets (2 shl 20) + 1 =
        // 2,097,153 bytes, one past 2 MiB.
        val client = TileHost.client { if (it.url.pathSegments[0] == "3") "not a tile".toByteArray() else ByteArray((2 shl 20) + 1) }
        for ((path, message) in listOf("3/1/1" to "Invalid map tile", "4/1/1" to "Map tile is too large")) {
            val failure = runCatching { client.newCall(Request.Builder().url("https://a.tile.opentopomap.org/$path.png").build()).execute() }
            assertEquals(message, failure.exceptionOrNull()?.message)
            // A refused tile leaves no file in the cache.
            assertFalse(File(dust.app.filesDir, "map-tiles/opentopomap/$path.png").exists())
        }
    }
}
