/*
 * Keeps the app's screen state and server work in one view model: appearance and server settings
 * are read from saved preferences into Compose state and written back on each change. Server calls
 * run through action, which records busy and error in the shared UiState flow and turns a 401 into
 * an expired session. refreshGroups loads the group list, drops watchers for groups that are gone,
 * and starts one live watcher per new group; each watcher reconnects with backoff. Offline mode,
 * sign-out and session expiry all cancel the watchers and reset UiState, and only sign-out also
 * tells the server.
 */
package com.galletro.dustcompanion

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    val app = application as DustApp
    /**
     * Jobs started by action. Each job removes itself when it completes, and enterOffline cancels
     * whatever is still running.
     */
    private val operations = mutableSetOf<Job>()
    val serverAddress: MutableState<String> = mutableStateOf(
        app.prefs.getString("server", "https://api.waypoint.example") ?: ""
    )
    val offline: MutableState<Boolean> = mutableStateOf(NetworkMode.offline)
    val skin: MutableState<String> = mutableStateOf(app.prefs.getString("skin", "Forest") ?: "")
    val design: MutableState<String> = mutableStateOf(app.prefs.getString("design", "Rounded") ?: "")
    /**
     * The default font depends on design, so design must be initialised first. With no saved font,
     * "Field" gives "Mono", "Journal" gives "Serif" and any other design gives "Sans".
     */
    val font: MutableState<String> = mutableStateOf(
        app.prefs.getString("font", if (design.value == "Field") "Mono" else if (design.value == "Journal") "Serif" else "Sans") ?: ""
    )
    val language: MutableState<String> = mutableStateOf(app.prefs.getString("language", "en") ?: "")
    val offlineLocator = OfflineLocator(app)
    /**
     * Only this class writes UiState; the UI reads it through the read-only state below.
     */
    internal val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    val loginPassword: MutableState<String> = mutableStateOf("")
    val chatDrafts: SnapshotStateMap<String, String> = mutableStateMapOf()
    /**
     * Holds one live-event job per group id. refreshGroups starts a job only when none is active
     * for that id, and enterOffline, expireSession and signOut cancel and clear them all.
     */
    private val watchers = mutableMapOf<String, Job>()

    init {
        // With a stored session and network mode on, ready is set by action's finally once the
        // account has loaded. Otherwise nothing loads, so ready is set straight away.
        if (app.session != null && !offline.value) action { loadAccount() } else mutable.update { it.copy(ready = true) }
    }

    fun configureServer(value: String) {
        // The server can only change while signed out, and the check throws before anything is
        // saved.
        if (app.session != null) throw IllegalStateException("Sign out before changing the server.")
        val normalized = ServerAddress.normalize(value)
        app.prefs.edit().putString("server", normalized).apply()
        serverAddress.value = normalized
    }

    fun setFont(value: String) {
        font.value = value
        app.prefs.edit().putString("font", value).apply()
    }

    fun setLanguage(value: String) {
        language.value = value
        app.prefs.edit().putString("language", value).apply()
    }

    fun appearance(skinName: String = skin.value, designName: String = design.value) {
        skin.value = skinName
        design.value = designName
        app.prefs.edit().putString("skin", skinName).putString("design", designName).apply()
    }

    fun enterOffline() {
        // offline is set before the cancellations, so any action requested afterwards, including a
        // watcher's 403 path, returns without running.
        offlineLocator.requestOnEntry = true
        NetworkMode.offline = true
        offline.value = true
        app.prefs.edit().putBoolean("offline-mode", true).apply()
        // Cancels copies of the collections, because completion handlers remove jobs from
        // operations while the loop runs.
        operations.toList().forEach(Job::cancel)
        watchers.values.toList().forEach(Job::cancel)
        watchers.clear()
        Api.http.dispatcher.cancelAll()
        Api.sockets.dispatcher.cancelAll()
        if (SharingState.mode.value != SharingMode.STOPPED) SharingService.command(app, "stop")
        chatDrafts.clear()
        // A fresh UiState drops the profile, groups, snapshots and messages, leaving only ready
        // set.
        mutable.value = UiState(ready = true)
    }

    fun leaveOffline() {
        // offline.value must be false before action is called below, or action would return
        // without loading.
        offlineLocator.enabled = false
        offlineLocator.stop()
        NetworkMode.offline = false
        offline.value = false
        app.prefs.edit().putBoolean("offline-mode", false).apply()
        if (app.session != null) action { loadAccount() }
    }

    override fun onCleared() {
        offlineLocator.stop()
        super.onCleared()
    }

    /**
     * A new Api is built on every access. With no session, error throws, and inside action that
     * message becomes the shown error.
     */
    val api: Api get() = Api(app.session ?: error("Sign in first"))

    fun dismissError() = mutable.update { it.copy(error = null) }

    fun action(block: suspend () -> Unit) {
        // Calls made while offline are dropped, not queued.
        if (offline.value) return
        val job = viewModelScope.launch {
            try {
                mutable.update { it.copy(busy = true, error = null) }
                block()
            } catch (error: CancellationException) {
                // Rethrown so cancellation still stops the coroutine instead of showing as an
                // error.
                throw error
            } catch (error: Exception) {
                // expireSession replaces the whole state. The finally block then still clears busy
                // on top of it.
                if (error is ApiError && error.code == 401) expireSession()
                else mutable.update { it.copy(error = error.message ?: "The operation failed") }
            } finally {
                mutable.update { it.copy(busy = false, ready = true) }
            }
        }
        operations += job
        job.invokeOnCompletion { operations -= job }
    }

    fun authenticate(
        server: String,
        email: String,
        password: String,
        nickname: String,
        phone: String,
        invite: String,
        remember: Boolean,
        register: Boolean,
    ) = action { runAuthenticate(server, register, email, password, nickname, phone, remember, invite) }

    /**
     * The profile must load first: refreshGroups reads its id and starts no watchers without it.
     */
    internal suspend fun loadAccount() {
        mutable.update { it.copy(profile = JSONObject(api.request("GET", "/users/me"))) }
        refreshGroups()
    }

    suspend fun refreshGroups() {
        val session = app.session ?: return
        val groups = JSONArray(api.request("GET", "/groups")).objects()
        val identifiers = groups.map { it.getString("id") }.toSet()
        // Cancels the watchers of groups that no longer appear in the list.
        watchers.keys.filter { it !in identifiers }.forEach { watchers.remove(it)?.cancel() }
        mutable.update { current ->
            current.copy(
                groups = groups,
                selected = current.selected?.takeIf { it in identifiers } ?: groups.firstOrNull()?.getString("id"),
                snapshots = current.snapshots.filterKeys { it in identifiers },
                messages = current.messages.filterKeys { it in identifiers },
            )
        }
        val account = mutable.value.profile?.getString("id") ?: return
        groups.forEach { group ->
            val id = group.getString("id")
            // Groups are handled one after another. For each group without an active watcher, its
            // history is fetched on IO before its watcher starts.
            if (watchers[id]?.isActive != true) {
                val history = withContext(Dispatchers.IO) { runRefreshGroupsHistory(session, account, id) }
                mutable.update { current -> current.copy(messages = current.messages + (id to history)) }
                watchers[id] = watch(id, session, account)
            }
        }
    }

    private fun watch(
        id: String,
        session: LoginSession,
        account: String,
    ): Job = viewModelScope.launch {
        // Backoff in seconds. It is reset to 1 by any received event and doubled after each
        // disconnect.
        var delaySeconds = 1L
        // The loop ends at the next check once the session captured at launch is no longer the
        // app's current one.
        while (app.session == session) {
            mutable.update { it.copy(connections = it.connections + (id to "Connecting…")) }
            try {
                Api(session).live(id).collect { event ->
                    if (app.session != session) return@collect
                    when (event.getString("type")) {
                        "snapshot" -> mutable.update {
                            it.copy(
                                snapshots = it.snapshots + (id to event),
                                connections = it.connections + (id to "Live · ${relativeTime(event.getString("captured_at"))}"),
                            )
                        }
                        "chat_message" -> receiveChat(session, account, id, event)
                    }
                    delaySeconds = 1
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Both codes expire the session and end this watcher without retrying.
                if (error is ApiError && error.code in setOf(401, 4401)) {
                    expireSession()
                    return@launch
                }
                if (error is ApiError && error.code in setOf(403, 4403)) {
                    mutable.update { it.copy(connections = it.connections + (id to "Access removed")) }
                    // This watcher stops; runWatchRefresh runs as a normal action.
                    action { runWatchRefresh() }
                    return@launch
                }
                // Any other failure is treated as a dropped connection. The code then falls
                // through to the pause below and reconnects.
                mutable.update {
                    it.copy(
                        connections = it.connections + (id to "Offline · reconnecting"),
                        notice = "Connection interrupted. Messages sent while disconnected may be missed.",
                    )
                }
            }
            // Reconnect with a doubling pause, capped at 15 seconds.
            delay(delaySeconds * 1_000)
            // Successive pauses are 1, 2, 4, 8, 15, 15 seconds. A stream that ends without an
            // error also pauses here before reconnecting.
            delaySeconds = (delaySeconds * 2).coerceAtMost(15)
        }
    }

    internal suspend fun receiveChat(
        session: LoginSession,
        account: String,
        group: String,
        message: JSONObject,
    ) {
        // runReceiveChat returns the group's full message list, which replaces the stored list.
        val messages = withContext(Dispatchers.IO) {
            runReceiveChat(session, account, group, message)
        }
        // Discards the result if the session changed while the IO work ran.
        if (app.session == session) {
            mutable.update { it.copy(messages = it.messages + (group to messages)) }
        }
    }

    fun select(id: String) = mutable.update { it.copy(selected = id) }
    fun createGroup(name: String) = action {
        val created = JSONObject(api.request("POST", "/groups", JSONObject().put("name", name)))
        // Refreshing first puts the new group into groups. Selecting afterwards overrides the
        // choice refreshGroups made.
        refreshGroups()
        select(created.getString("id"))
    }
    fun joinGroup(code: String) = action {
        val joined = JSONObject(api.request("POST", "/groups/join", JSONObject().put("token", code.trim())))
        refreshGroups()
        select(joined.getString("id"))
    }
    fun changeProfile(nickname: String, phone: String) = action {
        val profile = JSONObject(api.request("PATCH", "/users/me", JSONObject().put("nickname", nickname).put("phone_number", phone)))
        mutable.update {
            it.copy(
                profile = profile,
            )
        }
    }
    fun marker(group: String, icon: String) = action { api.request("PATCH", "/groups/$group/appearance", JSONObject().put("icon", icon)) }
    fun destination(group: String, label: String, latitude: String, longitude: String, lifetime: String) = action {
        api.request("POST", "/groups/$group/destinations", JSONObject()
            .put("label", label).put("latitude", latitude.toDouble()).put("longitude", longitude.toDouble()).put("lifetime_minutes", lifetime.toInt()))
    }
    fun removeDestination(group: String, id: String) = action { api.request("DELETE", "/groups/$group/destinations/$id") }
    fun sendChat(group: String, text: String) = action {
        // Returns silently without a session or loaded profile.
        val session = app.session ?: return@action
        val account = mutable.value.profile?.getString("id") ?: return@action
        val message = JSONObject(api.request("POST", "/groups/$group/chat", JSONObject().put("text", text)))
        // The server's reply goes through the same path as a live chat event, so the list updates
        // without waiting for the socket.
        receiveChat(session, account, group, message)
    }
    fun clearChat(group: String) = action {
        val session = app.session ?: return@action
        val account = mutable.value.profile?.getString("id") ?: return@action
        withContext(Dispatchers.IO) { runClearChat(session, account, group) }
        // The group's list is emptied only after runClearChat has finished.
        mutable.update { it.copy(messages = it.messages + (group to emptyList())) }
    }

    /**
     * Unlike signOut, this sends no logout request and leaves the expiry message in the new state.
     */
    private fun expireSession() {
        chatDrafts.clear()
        loginPassword.value = ""
        if (SharingState.mode.value != SharingMode.STOPPED) SharingService.command(app, "stop")
        watchers.values.toList().forEach(Job::cancel)
        watchers.clear()
        // With the session cleared, watch loops stop at their next check and api throws.
        app.saveSession(null)
        mutable.value = UiState(error = "Session expired. Sign in again.", ready = true)
    }

    fun signOut() = action {
        chatDrafts.clear()
        loginPassword.value = ""
        // Captured before saveSession clears it, so the logout request can still authenticate.
        val session = app.session
        if (SharingState.mode.value != SharingMode.STOPPED) SharingService.command(app, "stop")
        watchers.values.toList().forEach(Job::cancel)
        watchers.clear()
        app.saveSession(null)
        // Local state is cleared before the network call, so signing out takes effect even if the
        // server fails.
        mutable.value = UiState(ready = true)
        session?.let {
            try {
                Api(it).request("POST", "/auth/logout")
            } catch (_: Exception) {
                // A failed logout only sets a message; the local sign-out stands.
                mutable.update { state ->
                    state.copy(error = "Signed out on this phone. The server was unreachable; its session will expire automatically.")
                }
            }
        }
    }
}
