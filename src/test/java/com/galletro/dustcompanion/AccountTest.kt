package com.galletro.dustcompanion

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val dust = DustTestSupport()
    private val password = "  a long secret phrase "

    private fun register(email: String) = runBlocking {
        Api(LoginSession(dust.server.url, "")).request(
            "POST", "/auth/register",
            JSONObject().put("email", email).put("password", password).put("nickname", "Dana").put("phone_number", ""),
        )
    }

    private fun typeCredentials(email: String, secret: String = password) {
        dust.compose.onNodeWithText("Email").performTextInput(email)
        dust.compose.onNodeWithText("Password").performTextInput(secret)
    }

    private fun openAccountMenu(item: String) {
        dust.compose.onNodeWithContentDescription("Menu").performClick()
        dust.compose.onNodeWithText(item).performClick()
    }

    @Test
    fun serverAddressIsSavedAndABadOneRefused() {
        dust.waitFor { dust.state.ready }
        dust.compose.onNodeWithText("Appearance & configuration").performScrollTo().performClick()
        dust.compose.onNodeWithText("API server").performTextReplacement("http://groups.example.org")
        dust.compose.onNodeWithText("Save configuration").performClick()
        dust.compose.onNodeWithText("Use HTTPS", substring = true).assertExists()
        assertEquals(dust.server.url, dust.app.prefs.getString("server", null))
        dust.compose.onNodeWithText("API server").performTextReplacement(" https://groups.example.org/ ")
        dust.compose.onNodeWithText("Save configuration").performClick()
        dust.compose.onNodeWithText("API server").assertDoesNotExist()
        assertEquals("https://groups.example.org", dust.app.prefs.getString("server", null))
    }

    @Test
    fun theServerAddressStaysWhileSignedIn() {
        dust.signIn("dana@example.org")
        dust.model.enterOffline()
        dust.compose.onNodeWithText("Background themes").performScrollTo().performClick()
        dust.compose.onNodeWithText("Sign out before changing", substring = true).assertIsNotEnabled()
        dust.compose.onNodeWithText("Save configuration").assertDoesNotExist()
        assertEquals(dust.server.url, dust.model.serverAddress.value)
    }

    @Test
    fun registeringWithAnInvitationSelectsThatGroup() {
        dust.signIn("owner@example.org")
        dust.model.createGroup("Ridge walkers")
        dust.waitFor { dust.state.selected != null && !dust.state.busy }
        val group = dust.state.selected!!
        val token = runBlocking { JSONObject(dust.model.api.request("POST", "/groups/$group/invitations")).getString("token") }
        dust.model.signOut()
        dust.waitFor { dust.app.session == null && !dust.state.busy }
        dust.compose.onNodeWithText("Create an account").performScrollTo().performClick()
        typeCredentials("guest@example.org")
        dust.compose.onNodeWithText("Nickname").performTextInput("Guest")
        dust.compose.onNodeWithText("Invitation code (optional)").performTextInput(token)
        dust.compose.onNodeWithText("Create account").performScrollTo().performClick()
        dust.waitFor { dust.state.selected == group }
        assertEquals("member", dust.server.membersOf(group)["guest@example.org"])
    }

    @Test
    fun signsIn() {
        register("dana@example.org")
        typeCredentials("dana@example.org")
        dust.compose.onNodeWithText("Sign in").performScrollTo().performClick()
        dust.waitFor { dust.state.profile != null }
        assertEquals("dana@example.org", dust.state.profile!!.getString("email"))
        dust.compose.onNodeWithText("Welcome, explorer").assertDoesNotExist()
        assertEquals("", dust.model.loginPassword.value)
    }

    @Test
    fun rememberMeKeepsTheLoginAcrossARestartAndItsAbsenceDoesNot() {
        register("dana@example.org")
        typeCredentials("dana@example.org")
        dust.compose.onNodeWithText("Remember me · up to 30 days").performScrollTo().performClick()
        dust.compose.onNodeWithText("Sign in").performScrollTo().performClick()
        dust.waitFor { dust.state.profile != null }
        dust.restart()
        dust.waitFor { dust.state.profile != null }
        dust.model.signOut()
        dust.waitFor { dust.app.session == null && !dust.state.busy }
        dust.signIn("dana@example.org", password, register = false, remember = false)
        dust.restart()
        assertNull(dust.app.session)
        dust.compose.onNodeWithText("Welcome, explorer").assertExists()
    }

    @Test
    fun changesNicknameAndPhone() {
        dust.signIn("dana@example.org")
        openAccountMenu("Profile")
        dust.compose.onNodeWithText("Nickname").performTextReplacement("Trail fox")
        dust.compose.onNodeWithText("Phone with +country code (optional)").performTextReplacement("+972501234567")
        dust.compose.onNodeWithText("Save").performClick()
        dust.waitFor { dust.state.profile!!.getString("nickname") == "Trail fox" }
        assertEquals("+972501234567", dust.state.profile!!.getString("phone_number"))
    }

    @Test
    fun signsOutAndTheServerEndsTheLogin() {
        dust.signIn("dana@example.org")
        val session = dust.app.session!!
        openAccountMenu("Sign out")
        dust.compose.onNodeWithText("Sign out").performClick()
        dust.waitFor { dust.app.session == null && !dust.state.busy }
        dust.compose.onNodeWithText("Welcome, explorer").assertExists()
        val refused = runCatching { runBlocking { Api(session).request("GET", "/users/me") } }.exceptionOrNull()
        assertEquals(401, (refused as ApiError).code)
    }

    @Test
    fun signingOutWithTheServerUnreachableSignsOutLocally() {
        dust.signIn("dana@example.org")
        dust.server.down = true
        dust.model.signOut()
        dust.waitFor { dust.state.error != null }
        assertNull(dust.app.session)
        dust.compose.onNodeWithText("Signed out on this phone.", substring = true).assertExists()
    }

    @Test
    fun aLoginEndedOnTheServerEndsTheSession() {
        dust.signIn("dana@example.org")
        dust.model.createGroup("Ridge walkers")
        dust.waitFor { dust.state.connections.values.any { it.startsWith("Live") } }
        runBlocking { Api(dust.app.session!!).request("POST", "/auth/logout") }
        dust.waitFor { dust.app.session == null }
        dust.compose.onNodeWithText("Session expired. Sign in again.").assertExists()
        dust.compose.onNodeWithText("Welcome, explorer").assertExists()
    }

    @Test
    fun aRequestRefusedWith401EndsTheSession() {
        dust.signIn("dana@example.org")
        runBlocking { Api(dust.app.session!!).request("POST", "/auth/logout") }
        dust.model.changeProfile("Trail fox", "")
        dust.waitFor { dust.app.session == null && !dust.state.busy }
        dust.compose.onNodeWithText("Session expired. Sign in again.").assertExists()
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageUntilDismissed() {
        register("dana@example.org")
        typeCredentials("dana@example.org", "not the right phrase")
        dust.compose.onNodeWithText("Sign in").performScrollTo().performClick()
        dust.waitFor { dust.state.error != null }
        dust.compose.onNodeWithText("Incorrect email or password.").assertExists()
        dust.compose.onNodeWithText("Close").performClick()
        dust.waitFor { dust.state.error == null }
        dust.compose.onNodeWithText("Incorrect email or password.").assertDoesNotExist()
    }
}
