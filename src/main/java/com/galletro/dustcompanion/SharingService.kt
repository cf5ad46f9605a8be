/*
 * Runs location sharing as a foreground service driven by the action strings of command. Starting
 * posts an ongoing notification, subscribes to GPS fixes and asks the server for a tracking id on
 * the app scope. Each fix then updates SharingState.local and, when an id exists and the mode is
 * PUBLISHING, is posted as a position. Pause and resume only switch SharingState.mode, so fixes
 * keep arriving while paused but are not sent. Stopping unsubscribes, resets the shared state,
 * passes any open id to revoke and ends the service.
 */
package com.galletro.dustcompanion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground location service behind SharingState: opens a tracking session for SharingState.groups,
 * publishes each GPS fix to it while PUBLISHING and hands it to DustApp.revoke on stop.
 */
class SharingService : Service(), LocationListener {
    private val app get() = application as DustApp
    private val manager get() = getSystemService(LocationManager::class.java)
    /**
     * The session captured at start, used for every position request and for the final revoke.
     */
    private var session: LoginSession? = null

    // The server's tracking session; null until /tracking/start answered.
    @Volatile private var tracking: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> start()
            "pause" -> SharingState.mode.value = SharingMode.PAUSED
            "resume" -> SharingState.mode.value = SharingMode.PUBLISHING
            "stop" -> stop()
        }
        // The system does not recreate the service after killing it, so sharing resumes only
        // through a new start command.
        return START_NOT_STICKY
    }

    private fun start() {
        // Creating a channel that already exists changes nothing, so each start can do it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("sharing", "Location sharing", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "sharing")
            .setSmallIcon(R.drawable.ic_location)
            .setContentTitle("Sharing live location")
            .setOngoing(true)
            .build()
        // startForeground comes before any early fail, because the service was begun with
        // startForegroundService and has to enter the foreground even when it stops right after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(1, notification)
        SharingState.mode.value = SharingMode.STARTING
        SharingState.notice.value = ""
        val current = app.session
        // Without a signed-in session nothing is subscribed; fail stops the service and leaves the
        // reason as the notice.
        if (current == null) return fail("Sign in to share with your groups")
        session = current
        try {
            // Fixes arrive on the main looper at most every 2000 ms with no minimum distance; a
            // missing permission throws SecurityException here.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, this, Looper.getMainLooper())
        } catch (_: SecurityException) {
            return fail("Location permission is unavailable")
        }
        // The groups are read now, after startSelected stored them, so later changes to the
        // selection do not affect this session.
        val groups = JSONObject().put("group_ids", JSONArray(SharingState.groups))
        app.appScope.launch {
            try {
                val id = JSONObject(Api(current).request("POST", "/tracking/start", groups)).getString("session_id")
                // A stop that came while the session was opening ends it at once.
                if (SharingState.mode.value == SharingMode.STOPPED) app.revoke(current, id)
                else tracking = id
                // The mode moves to PUBLISHING only from STARTING, so a pause or stop made during
                // the request is kept.
                SharingState.mode.compareAndSet(SharingMode.STARTING, SharingMode.PUBLISHING)
            } catch (error: Exception) {
                // fail is sent to the main thread, where stop removes the listener and leaves the
                // foreground.
                withContext(Dispatchers.Main) { fail("Sharing could not start: ${error.message}") }
            }
        }
    }

    /**
     * The notice is set after stopping, so it stays as the reason shown next to the STOPPED mode.
     */
    private fun fail(notice: String) {
        stop()
        SharingState.notice.value = notice
    }

    private fun stop() {
        manager.removeUpdates(this)
        SharingState.mode.value = SharingMode.STOPPED
        SharingState.local.value = null
        // The id is taken and cleared before revoking, so a repeated stop finds none and revokes
        // only once.
        val id = tracking
        val current = session
        tracking = null
        if (id != null && current != null) app.revoke(current, id)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        // A copy is kept for the local marker even while paused or before the server has answered.
        SharingState.local.value = Location(location)
        val id = tracking ?: return
        val current = session ?: return
        // Only PUBLISHING sends; in STARTING and PAUSED the fix is kept locally.
        if (SharingState.mode.value != SharingMode.PUBLISHING) return
        val position = JSONObject().put("session_id", id)
            .put("latitude", location.latitude).put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("recorded_at", TIME.format(Instant.ofEpochMilli(location.time)))
        app.appScope.launch {
            try {
                Api(current).request("POST", "/tracking/position", position)
                // A later success clears an earlier publishing error.
                SharingState.notice.value = ""
            } catch (error: Exception) {
                SharingState.notice.value = "Position not published: ${error.message}"
            }
        }
    }

    override fun onDestroy() {
        manager.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        // The server's fixed-width UTC form, e.g. 2026-12-15T17:00:00.000Z.
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** Delivers "start", "pause", "resume" or "stop" to the service. */
        fun command(context: Context, action: String) {
            // Only start uses startForegroundService, because only start calls startForeground;
            // pause, resume and stop go through startService.
            val intent = Intent(context, SharingService::class.java).setAction(action)
            if (action == "start") context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
