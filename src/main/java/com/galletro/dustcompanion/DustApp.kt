/*
 * Sets up process-wide state at startup: the offline flag, a MapLibre HTTP client that sends tile
 * requests through a local interceptor, the vault and chat history, any remembered login, and any
 * stop request cut short by an earlier process. The login and the pending stop are kept in the
 * vault as JSON strings. revoke writes its record before starting the network loop, so if the
 * process dies, the next onCreate resumes the request. pendingStop shows whether that loop is
 * running.
 */
package com.galletro.dustcompanion

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil

class DustApp : Application() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Dispatchers.IO suits the blocking network calls.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // True while a stop request is being delivered.
    val pendingStop = MutableStateFlow(false)

    val prefs: SharedPreferences by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    val topoDownloads: TopoDownloads by lazy { TopoDownloads(this) }

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var vault: Vault
    lateinit var chat: ChatHistory

    var session: LoginSession? = null
        private set

    override fun onCreate() {
        super.onCreate()
        NetworkMode.offline = prefs.getBoolean("offline-mode", false)

        // MapLibre's HTTP transport goes through the local tile interceptor.
        MapLibre.getInstance(this)
        val tiles = OkHttpClient.Builder()
            .addInterceptor(LocalMapTiles(File(filesDir, "map-tiles")))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        @Suppress("DEPRECATION")
        HttpRequestUtil.setOkHttpClient(tiles)
        MapLibre.setConnected(true)

        vault = Vault(this)
        // Built after vault because it takes the vault as a dependency.
        chat = ChatHistory(this, vault)

        // Restore the remembered login, if any.
        session = vault.read("login", "session")?.let {
            // A missing key or bad JSON yields a null session, so startup continues logged out.
            runCatching {
                val j = JSONObject(it)
                LoginSession(ServerAddress.normalize(j.getString("server")), j.getString("token"))
            }.getOrNull()
        }

        // Resume a stop request left over from a previous run.
        vault.read("pending-stop", "revocation")?.let { blob ->
            runCatching {
                val j = JSONObject(blob)
                revoke(LoginSession(j.getString("server"), j.getString("token")),
                       j.getString("session_id"))
            }.onFailure { vault.delete("pending-stop") }  // malformed → drop for good
        }
    }

    // The session is persisted only when remember is set; otherwise the stored one is removed.
    fun saveSession(value: LoginSession?, remember: Boolean = false) {
        session = value
        // remember defaults to false, so saveSession(s) alone sets the in-memory session and wipes
        // the stored one.
        if (value == null || !remember)
            vault.delete("login")
        else
            vault.write("login", "session", JSONObject()
                .put("server", value.server).put("token", value.token).toString())
    }

    // Persist the pending stop first, then retry the stop request at a fixed
    // interval until the deadline.  401/409 end the retries.
    fun revoke(original: LoginSession, id: String) {
        pendingStop.value = true
        // Written before the coroutine starts, so a kill mid-loop leaves the record for the next
        // onCreate.
        vault.write("pending-stop", "revocation", JSONObject()
            .put("server", original.server).put("token", original.token)
            .put("session_id", id).toString())
        appScope.launch {
            // A 100 s window with 5 s pauses allows about 20 attempts if each fails fast; slow
            // requests allow fewer.
            val deadline = SystemClock.elapsedRealtime() + 100_000
            try {
                while (SystemClock.elapsedRealtime() < deadline) {
                    try {
                        Api(original).request("POST", "/tracking/stop", JSONObject().put("session_id", id))
                        break
                    } catch (e: ApiError) {
                        // Other ApiError codes and IOException fall through to the delay and
                        // another try.
                        if (e.code in setOf(401, 409)) break
                    } catch (e: IOException) {}
                    delay(5000)
                }
            } finally {
                // The finally block runs after success, a 401/409, the deadline or cancellation,
                // so the record is removed in each case.
                vault.delete("pending-stop")
                pendingStop.value = false
            }
        }
    }
}
