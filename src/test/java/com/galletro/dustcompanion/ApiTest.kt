package com.galletro.dustcompanion

import android.app.Application
import com.galletro.dustcompanion.stubs.GroupServer
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.FormBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiTest {
    private val server = GroupServer().start()

    @After
    fun stop() {
        NetworkMode.offline = false
        server.close()
    }

    private suspend fun account(email: String): Api {
        val guest = Api(LoginSession(server.url, ""))
        guest.request("POST", "/auth/register", JSONObject().put("email", email)
            .put("password", " twelve chars ").put("nickname", email.substringBefore('@')).put("phone_number", ""))
        val form = FormBody.Builder().add("username", email).add("password", " twelve chars ").add("remember_me", "false").build()
        return Api(LoginSession(server.url, JSONObject(guest.request("POST", "/auth/login", form = form)).getString("access_token")))
    }

    @Test
    fun returnsTheBodyOrThrowsTheServersMessage() = runBlocking {
        val api = account("ada@example.org")
        assertEquals("ada@example.org", JSONObject(api.request("GET", "/users/me")).getString("email"))
        val error = assertThrows(ApiError::class.java) {
            runBlocking { api.request("POST", "/groups", JSONObject().put("name", " ")) }
        }
        assertEquals(422, error.code)
        assertEquals("Group name is required.", error.message)
    }

    @Test
    fun offlineModeStartsNoRequestOrSocket() = runBlocking {
        val api = account("ada@example.org")
        val requests = NetworkMode.requestsStarted.get()
        val sockets = NetworkMode.socketsStarted.get()
        NetworkMode.offline = true
        assertThrows(IOException::class.java) { runBlocking { api.request("GET", "/users/me") } }
        assertThrows(IOException::class.java) { runBlocking { api.live("any").first() } }
        assertEquals(requests, NetworkMode.requestsStarted.get())
        assertEquals(sockets, NetworkMode.socketsStarted.get())
    }

    @Test
    fun liveEndsWith4403WhenTheMemberIsRemoved() = runBlocking {
        val admin = account("ada@example.org")
        val member = account("bo@example.org")
        val group = JSONObject(admin.request("POST", "/groups", JSONObject().put("name", "Ridge"))).getString("id")
        val code = JSONObject(admin.request("POST", "/groups/$group/invitations", JSONObject())).getString("token")
        member.request("POST", "/groups/join", JSONObject().put("token", code))
        val memberId = JSONObject(member.request("GET", "/users/me")).getString("id")
        val events = mutableListOf<String>()
        val error = withTimeout(30_000) {
            runCatching {
                member.live(group).collect {
                    events += it.getString("type")
                    if (events.size == 1) launch { admin.request("DELETE", "/groups/$group/members/$memberId") }
                }
            }.exceptionOrNull()
        }
        assertEquals("snapshot", events.first())
        assertTrue(error is ApiError && error.code == 4403)
    }
}
