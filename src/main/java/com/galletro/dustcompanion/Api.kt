package com.galletro.dustcompanion

import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** An answer of the group server outside 2xx, or a live socket closed with 4401/4403; message is the server's own. */
class ApiError(val code: Int, message: String) : Exception(message)

/** Client of the group server at session.server, authenticated with the session's bearer token. */
class Api(val session: LoginSession) {
    private fun builder(url: String) = Request.Builder().url(url).apply {
        if (session.token.isNotEmpty()) header("Authorization", "Bearer ${session.token}")
    }

    /** Sends one request and returns the body of a 2xx answer; other answers throw ApiError. */
    suspend fun request(method: String, path: String, body: JSONObject? = null, form: FormBody? = null): String =
        withContext(Dispatchers.IO) {
            if (NetworkMode.offline) throw IOException("Offline mode")
            val content = form ?: body?.toString()?.toRequestBody(JSON)
                ?: if (method == "GET") null else ByteArray(0).toRequestBody()
            val call = http.newCall(builder(session.server + path).method(method, content).build())
            NetworkMode.requestsStarted.incrementAndGet()
            call.execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiError(response.code, detail(text, response))
                text
            }
        }

    /** The group's live events; ends with ApiError for a refused handshake or a 4401/4403 close. */
    fun live(groupId: String): Flow<JSONObject> = callbackFlow {
        if (NetworkMode.offline) throw IOException("Offline mode")
        val url = session.server.replaceFirst(Regex("^http"), "ws") + "/groups/$groupId/live"
        NetworkMode.socketsStarted.incrementAndGet()
        val socket = sockets.newWebSocket(builder(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                trySend(JSONObject(text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The flow ends before the answering close, whose onClosed may run on another thread.
                if (code == 4401 || code == 4403) close(ApiError(code, reason.ifEmpty { "Access ended" }))
                else close()
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (response != null && response.code != 101) {
                    close(ApiError(response.code, detail(response.body?.string().orEmpty(), response)))
                } else close(t as? IOException ?: IOException(t))
            }
        })
        awaitClose { socket.cancel() }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        val http: OkHttpClient = OkHttpClient.Builder().build()
        val sockets: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()

        private fun detail(text: String, response: Response) =
            runCatching { JSONObject(text).getString("detail") }.getOrNull()
                ?: "The server answered ${response.code} ${response.message}".trim()
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** "just now", "5 min ago", "3 h ago" or "2 d ago" for an ISO-8601 instant. */
fun relativeTime(isoInstant: String): String {
    val seconds = Duration.between(Instant.parse(isoInstant), Instant.now()).seconds
    return when {
        seconds < 60 -> "just now"
        seconds < 3600 -> "${seconds / 60} min ago"
        seconds < 86400 -> "${seconds / 3600} h ago"
        else -> "${seconds / 86400} d ago"
    }
}
