/*
 * Stand-in for the group server (REST + WebSocket) that the app's Api talks to, which can't be had here.
 * In memory, on 127.0.0.1, carried by OkHttp's mockwebserver (a Dispatcher and a WebSocket upgrade).
 *
 * Contract (ids are strings; times ISO-8601 UTC fixed width "2026-12-15T17:00:00.000Z"; errors are a status
 * code with {"detail": "message"}; 401 for a missing, unknown, logged-out or expired token):
 *   POST /auth/register {email,password,nickname,phone_number} -> 201 user   (password 12-128 characters, kept as typed)
 *   POST /auth/login form username,password,remember_me -> {access_token,token_type}  (token lives 24 h, 30 days remembered)
 *   POST /auth/logout -> 204 (the token ends; its live sockets close with 4401)
 *   GET|PATCH /users/me {nickname,phone_number} -> {id,email,nickname,phone_number}
 *   GET /groups -> [{id,name,role,single_destination}] · POST /groups {name} -> 201 group (creator is admin)
 *   POST /groups/join {token} -> group (an invitation works once, for 24 h)
 *   GET /groups/{g}/invitations -> [{id,created_at,expires_at}] (admins; live ones only)
 *   POST /groups/{g}/invitations -> 201 {id,token,created_at,expires_at} (the token is shown only here) · DELETE .../{id}
 *   PATCH /groups/{g}/members/{uid} {role: admin|member} (admins) · DELETE /groups/{g}/members/{uid} (admins, or oneself)
 *   PATCH /groups/{g}/appearance {icon: pin|circle|triangle|diamond|flag|star} · PATCH /groups/{g}/settings {single_destination} (admins)
 *   POST /groups/{g}/destinations {label,latitude,longitude,lifetime_minutes} -> 201 {id,label,latitude,longitude,expires_at}
 *   DELETE /groups/{g}/destinations/{id}   (expired destinations drop out; with single_destination a new one replaces the old)
 *   GET|POST /groups/{g}/chat {text} -> message {id,group_id,author_id,nickname,text,sent_at} (members only)
 *   POST /tracking/start {group_ids} -> 201 {session_id} · POST /tracking/position {session_id,latitude,longitude,accuracy,
 *   recorded_at} -> 204 · POST /tracking/stop {session_id} -> 204 (409 for an unknown or ended session)
 *   WebSocket /groups/{g}/live (401/403 refuse the handshake): "snapshot" {type,captured_at,group,members,destinations}
 *   on connect and after each change of the group; "chat_message" {type + message}; closes 4403 for a removed member.
 * The rule "The last administrator must promote someone before leaving or being demoted." is a 409.
 *
 * Inspection for tests: trackingSessions, positionsPublished, messagesOf, membersOf, positionOf, liveSockets;
 * `down` makes every request fail with a dropped connection; `now` is the server's clock (tests may move it).
 */
package com.galletro.dustcompanion.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GroupServer : Closeable {
    private class User(val id: String, val email: String, val password: String, var nickname: String, var phone: String)
    private class Token(val user: String, val expires: Instant)
    private class Member(val user: String, var role: String, val slot: Int, var icon: String = "pin", var position: JSONObject? = null)
    private class Invitation(val id: String, val token: String, val created: Instant, val expires: Instant, var used: Boolean = false)
    private class Destination(val id: String, val label: String, val latitude: Double, val longitude: Double, val expires: Instant)
    private class Group(val id: String, val name: String, var single: Boolean = false) {
        val members = LinkedHashMap<String, Member>()
        val invitations = mutableListOf<Invitation>()
        val destinations = mutableListOf<Destination>()
        val messages = mutableListOf<JSONObject>()
    }
    private class Tracking(val user: String, val groups: List<String>, var active: Boolean = true)
    private class Live(val group: String, val user: String, val token: String, val socket: WebSocket)
    private class Refusal(val code: Int, detail: String) : Exception(detail)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, Token>()
    private val groups = LinkedHashMap<String, Group>()
    private val tracking = LinkedHashMap<String, Tracking>()
    private val sockets = mutableListOf<Live>()
    private var published = 0

    /** The server's clock; a test may move it forward (tokens, invitations and destinations expire by it). */
    @Volatile var now: () -> Instant = { Instant.now() }

    /** While true every request (and socket handshake) fails with a dropped connection; open sockets close with 1001. */
    @Volatile var down = false
        set(value) {
            field = value
            if (value) synchronized(this) { sockets.forEach { it.socket.close(1001, "Server going away") }; sockets.clear() }
        }

    val url: String get() = "http://127.0.0.1:${server.port}"

    /** Tracking session id -> still active. */
    val trackingSessions: Map<String, Boolean> get() = synchronized(this) { tracking.mapValues { it.value.active } }
    /** Positions accepted from active tracking sessions so far. */
    val positionsPublished: Int get() = synchronized(this) { published }
    /** The group's chat messages, oldest first. */
    fun messagesOf(groupId: String): List<JSONObject> = synchronized(this) { groups[groupId]?.messages?.toList().orEmpty() }
    /** Member email -> role of the group. */
    fun membersOf(groupId: String): Map<String, String> = synchronized(this) {
        groups[groupId]?.members?.values?.associate { users.getValue(it.user).email to it.role }.orEmpty()
    }
    /** The last position the member published to the group, or null. */
    fun positionOf(groupId: String, email: String): JSONObject? = synchronized(this) {
        groups[groupId]?.members?.values?.firstOrNull { users.getValue(it.user).email == email }?.position
    }
    /** Open live sockets of the group. */
    fun liveSockets(groupId: String): Int = synchronized(this) { sockets.count { it.group == groupId } }

    fun start(): GroupServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (down) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                return try {
                    synchronized(this@GroupServer) { route(request) }
                } catch (refusal: Refusal) {
                    reply(refusal.code, JSONObject().put("detail", refusal.message))
                } catch (malformed: JSONException) {
                    reply(422, JSONObject().put("detail", "Malformed request: ${malformed.message}"))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        try {
            synchronized(this) { sockets.forEach { runCatching { it.socket.close(1001, "Server going away") } }; sockets.clear() }
        } finally {
            server.shutdown()
        }
    }

    private fun refuse(code: Int, detail: String): Nothing = throw Refusal(code, detail)
    private fun reply(code: Int, body: Any? = null) = MockResponse().setResponseCode(code).apply {
        if (body != null) setHeader("Content-Type", "application/json").setBody(body.toString())
    }
    private fun time(instant: Instant) =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(instant)
    private fun secret(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun route(request: RecordedRequest): MockResponse {
        val method = request.method!!
        val path = request.path!!.substringBefore('?').trim('/').split('/')
        val text = request.body.readUtf8()
        val body = if (text.isBlank() || text.trimStart()[0] != '{') JSONObject() else JSONObject(text)
        if (method == "POST" && path == listOf("auth", "register")) return register(body)
        if (method == "POST" && path == listOf("auth", "login")) return login(text)
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()
        val user = tokens[token]?.takeIf { it.expires > now() }?.let { users[it.user] } ?: refuse(401, "Not authenticated")
        return when {
            method == "POST" && path == listOf("auth", "logout") -> {
                tokens.remove(token)
                sockets.filter { it.token == token }.forEach { end(it, 4401, "Signed out") }
                reply(204)
            }
            path == listOf("users", "me") && method == "GET" -> reply(200, account(user))
            path == listOf("users", "me") && method == "PATCH" -> {
                if (body.has("nickname")) user.nickname = body.getString("nickname").trim().ifEmpty { refuse(422, "Nickname is required.") }
                if (body.has("phone_number")) user.phone = body.optString("phone_number").trim()
                groups.values.filter { user.id in it.members }.forEach(::publish)
                reply(200, account(user))
            }
            path == listOf("groups") && method == "GET" ->
                reply(200, JSONArray(groups.values.filter { user.id in it.members }.map { summary(it, user) }))
            path == listOf("groups") && method == "POST" -> {
                val group = Group(UUID.randomUUID().toString(), body.optString("name").trim().ifEmpty { refuse(422, "Group name is required.") })
                groups[group.id] = group
                group.members[user.id] = Member(user.id, "admin", 0)
                reply(201, summary(group, user))
            }
            path == listOf("groups", "join") && method == "POST" -> join(user, body.optString("token").trim())
            path.size >= 3 && path[0] == "groups" -> groupRoute(method, path, body, user, token)
            path.size == 2 && path[0] == "tracking" && method == "POST" -> trackingRoute(path[1], body, user)
            else -> refuse(404, "Not Found")
        }
    }

    private fun register(body: JSONObject): MockResponse {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) refuse(422, "Enter a valid email address.")
        if (password.length !in 12..128) refuse(422, "Password must be 12 to 128 characters.")
        val nickname = body.optString("nickname").trim().ifEmpty { refuse(422, "Nickname is required.") }
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) refuse(409, "An account with this email already exists.")
        val user = User(UUID.randomUUID().toString(), email, password, nickname, body.optString("phone_number").trim())
        users[user.id] = user
        return reply(201, account(user))
    }

    private fun login(text: String): MockResponse {
        val form = text.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val user = users.values.firstOrNull { it.email.equals(form["username"]?.trim(), ignoreCase = true) }
            ?.takeIf { it.password == form["password"] } ?: refuse(400, "Incorrect email or password.")
        val token = secret(32)
        val lifetime = if (form["remember_me"] == "true") 30L * 24 else 24L
        tokens[token] = Token(user.id, now().plus(lifetime, ChronoUnit.HOURS))
        return reply(200, JSONObject().put("access_token", token).put("token_type", "bearer"))
    }

    private fun join(user: User, code: String): MockResponse {
        val (group, invitation) = groups.values.firstNotNullOfOrNull { group ->
            group.invitations.firstOrNull { it.token == code && !it.used && it.expires > now() }?.let { group to it }
        } ?: refuse(404, "This invitation code is invalid, expired or already used.")
        if (user.id in group.members) refuse(409, "You are already a member of this group.")
        invitation.used = true
        val taken = group.members.values.map { it.slot }.toSet()
        group.members[user.id] = Member(user.id, "member", generateSequence(0) { it + 1 }.first { it !in taken })
        publish(group)
        return reply(200, summary(group, user))
    }

    private fun groupRoute(method: String, path: List<String>, body: JSONObject, user: User, token: String): MockResponse {
        val group = groups[path[1]] ?: refuse(404, "Group not found.")
        val own = group.members[user.id] ?: refuse(403, "You are not a member of this group.")
        fun admin() { if (own.role != "admin") refuse(403, "Only administrators can do this.") }
        val item = path.getOrNull(3)
        when {
            path[2] == "live" && method == "GET" -> return MockResponse().withWebSocketUpgrade(listener(group.id, user.id, token))
            path[2] == "chat" && method == "GET" -> return reply(200, JSONArray(group.messages))
            path[2] == "chat" && method == "POST" -> {
                val text = body.optString("text").trim().ifEmpty { refuse(422, "Message text is required.") }
                if (text.length > 2000) refuse(422, "Messages are at most 2000 characters.")
                val message = JSONObject().put("id", UUID.randomUUID().toString()).put("group_id", group.id)
                    .put("author_id", user.id).put("nickname", user.nickname).put("text", text).put("sent_at", time(now()))
                group.messages += message
                val event = JSONObject(message.toString()).put("type", "chat_message").toString()
                sockets.filter { it.group == group.id }.forEach { it.socket.send(event) }
                return reply(201, message)
            }
            path[2] == "invitations" && item == null && method == "GET" -> {
                admin()
                return reply(200, JSONArray(group.invitations.filter { !it.used && it.expires > now() }.map {
                    JSONObject().put("id", it.id).put("created_at", time(it.created)).put("expires_at", time(it.expires))
                }))
            }
            path[2] == "invitations" && item == null && method == "POST" -> {
                admin()
                val invitation = Invitation(UUID.randomUUID().toString(), secret(6).uppercase(), now(), now().plus(24, ChronoUnit.HOURS))
                group.invitations += invitation
                return reply(201, JSONObject().put("id", invitation.id).put("token", invitation.token)
                    .put("created_at", time(invitation.created)).put("expires_at", time(invitation.expires)))
            }
            path[2] == "invitations" && item != null && method == "DELETE" -> {
                admin()
                if (!group.invitations.removeAll { it.id == item }) refuse(404, "Invitation not found.")
                return reply(204)
            }
            path[2] == "members" && item != null && method == "PATCH" -> {
                admin()
                val member = group.members[item] ?: refuse(404, "Member not found.")
                val role = body.optString("role").takeIf { it == "admin" || it == "member" } ?: refuse(422, "Role must be admin or member.")
                if (role == "member") lastAdministrator(group, member)
                member.role = role
            }
            path[2] == "members" && item != null && method == "DELETE" -> {
                if (item != user.id) admin()
                val member = group.members[item] ?: refuse(404, "Member not found.")
                if (group.members.size > 1) lastAdministrator(group, member)
                group.members.remove(item)
                sockets.filter { it.group == group.id && it.user == item }.forEach { end(it, 4403, "Access removed") }
                if (group.members.isEmpty()) groups.remove(group.id)
            }
            path[2] == "appearance" && method == "PATCH" -> own.icon = body.optString("icon")
                .takeIf { it in setOf("pin", "circle", "triangle", "diamond", "flag", "star") } ?: refuse(422, "Unknown marker icon.")
            path[2] == "settings" && method == "PATCH" -> {
                admin()
                group.single = body.getBoolean("single_destination")
                if (group.single) current(group).dropLast(1).let { group.destinations.removeAll(it) }
            }
            path[2] == "destinations" && item == null && method == "POST" -> {
                val label = body.optString("label").trim().ifEmpty { refuse(422, "Destination name is required.") }
                val latitude = body.optDouble("latitude").takeIf { it in -90.0..90.0 } ?: refuse(422, "Latitude must be between -90 and 90.")
                val longitude = body.optDouble("longitude").takeIf { it in -180.0..180.0 } ?: refuse(422, "Longitude must be between -180 and 180.")
                val minutes = body.optInt("lifetime_minutes").takeIf { it in 1..10080 } ?: refuse(422, "Lifetime must be 1 to 10080 minutes.")
                if (group.single) group.destinations.clear()
                val destination = Destination(UUID.randomUUID().toString(), label, latitude, longitude, now().plus(minutes.toLong(), ChronoUnit.MINUTES))
                group.destinations += destination
                publish(group)
                return reply(201, destination(destination))
            }
            path[2] == "destinations" && item != null && method == "DELETE" ->
                if (!current(group).any { it.id == item } || !group.destinations.removeAll { it.id == item }) refuse(404, "Destination not found.")
            else -> refuse(404, "Not Found")
        }
        publish(group)
        return reply(204)
    }

    private fun lastAdministrator(group: Group, member: Member) {
        if (member.role == "admin" && group.members.values.count { it.role == "admin" } == 1)
            refuse(409, "The last administrator must promote someone before leaving or being demoted.")
    }

    private fun trackingRoute(action: String, body: JSONObject, user: User): MockResponse {
        if (action == "start") {
            val ids = body.optJSONArray("group_ids")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            if (ids.isEmpty()) refuse(422, "Choose at least one group.")
            if (ids.any { groups[it]?.members?.containsKey(user.id) != true }) refuse(403, "You are not a member of every chosen group.")
            val id = UUID.randomUUID().toString()
            tracking[id] = Tracking(user.id, ids)
            return reply(201, JSONObject().put("session_id", id))
        }
        val session = tracking[body.optString("session_id")]?.takeIf { it.user == user.id && it.active }
            ?: refuse(409, "This tracking session is unknown or has ended.")
        when (action) {
            "stop" -> session.active = false
            "position" -> {
                val position = JSONObject().put("latitude", body.getDouble("latitude")).put("longitude", body.getDouble("longitude"))
                    .put("accuracy", body.optDouble("accuracy", 0.0)).put("recorded_at", body.optString("recorded_at").ifEmpty { time(now()) })
                published++
                session.groups.mapNotNull { groups[it] }.filter { user.id in it.members }.forEach {
                    it.members.getValue(user.id).position = position
                    publish(it)
                }
            }
            else -> refuse(404, "Not Found")
        }
        return reply(204)
    }

    private fun listener(group: String, user: String, token: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@GroupServer) {
            sockets += Live(group, user, token, webSocket)
            groups[group]?.let { webSocket.send(snapshot(it)) }
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    private fun forget(socket: WebSocket) = synchronized(this) { sockets.removeAll { it.socket === socket }; Unit }

    private fun end(live: Live, code: Int, reason: String) {
        sockets.remove(live)
        live.socket.close(code, reason)
    }

    private fun publish(group: Group) {
        val snapshot = snapshot(group)
        sockets.filter { it.group == group.id }.forEach { it.socket.send(snapshot) }
    }

    private fun current(group: Group): List<Destination> {
        group.destinations.removeAll { it.expires <= now() }
        return group.destinations.toList()
    }

    private fun snapshot(group: Group) = JSONObject().put("type", "snapshot").put("captured_at", time(now()))
        .put("group", JSONObject().put("id", group.id).put("name", group.name).put("single_destination", group.single))
        .put("members", JSONArray(group.members.values.map {
            JSONObject().put("id", it.user).put("nickname", users.getValue(it.user).nickname).put("role", it.role)
                .put("icon", it.icon).put("color_slot", it.slot).put("position", it.position ?: JSONObject.NULL)
        }))
        .put("destinations", JSONArray(current(group).map(::destination))).toString()

    private fun destination(it: Destination) = JSONObject().put("id", it.id).put("label", it.label)
        .put("latitude", it.latitude).put("longitude", it.longitude).put("expires_at", time(it.expires))

    private fun account(user: User) = JSONObject().put("id", user.id).put("email", user.email)
        .put("nickname", user.nickname).put("phone_number", user.phone)

    private fun summary(group: Group, user: User) = JSONObject().put("id", group.id).put("name", group.name)
        .put("role", group.members[user.id]?.role).put("single_destination", group.single)
}
