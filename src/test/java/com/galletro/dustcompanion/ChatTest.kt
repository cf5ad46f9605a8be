/*
 * Robolectric UI tests of the group chat, run against the stub GroupServer through
 * DustTestSupport. Each test signs in as ada, creates a group and opens its chat. It then drives
 * the compose screen and checks three places: what is on screen, what the server stored
 * (messagesOf) and what the app keeps locally (history). The member helper adds a second account
 * through raw Api calls so that another user can post. openChat must run before history, because
 * it sets account.
 */
package com.galletro.dustcompanion

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A second account, registered through the Api client and joined to the group by the signed-in user's invitation. */
internal fun DustTestSupport.member(email: String, group: String): Api = runBlocking {
    // The stub server only accepts passwords of 12 to 128 characters; this one has 20.
    val password = "a long secret phrase"
    // The empty token is enough here, since register and login are routed before the token check.
    val anonymous = Api(LoginSession(server.url, ""))
    anonymous.request("POST", "/auth/register", JSONObject().put("email", email).put("password", password)
        .put("nickname", email.substringBefore('@')).put("phone_number", ""))
    // Login takes a form body, not JSON, and answers with the access token used on the next line.
    val form = FormBody.Builder().add("username", email).add("password", password).add("remember_me", "false").build()
    val member = Api(LoginSession(server.url, JSONObject(anonymous.request("POST", "/auth/login", form = form)).getString("access_token")))
    // The invitation is made by the signed-in user, who must be an admin of the group; the group's
    // creator is.
    val invitation = JSONObject(model.api.request("POST", "/groups/$group/invitations")).getString("token")
    // apply makes the runBlocking block return the member's Api after the join.
    member.apply { request("POST", "/groups/join", JSONObject().put("token", invitation)) }
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val dust = DustTestSupport()
    private val compose get() = dust.compose

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Set by openChat; calling history before that throws.
     */
    private lateinit var account: String
    /**
     * Reads the app's local chat store, keyed by server url, the account id and the group.
     */
    private fun history(group: String) = dust.app.chat.read(dust.server.url, account, group)

    /** Signs in as ada, creates a group and opens its chat. */
    private fun openChat(remember: Boolean = false): String {
        // signIn returns the profile's id, which history uses as the account key.
        account = dust.signIn("ada@example.org", remember = remember)
        dust.model.createGroup("Ridge")
        // createGroup selects the new group once the server answers.
        dust.waitFor { dust.state.selected != null }
        compose.onAllNodesWithContentDescription("Group chat")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The "Message" field only shows once the chat is open.
        dust.waitFor { shows("Message") }
        return dust.state.selected!!
    }

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextReplacement(text)
        compose.onNodeWithText("Send").performSemanticsAction(SemanticsActions.OnClick)
        // A send counts as done only when nothing is busy, no draft is pending and the text is on
        // screen.
        dust.waitFor { !dust.state.busy && dust.model.chatDrafts.isEmpty() && shows(text) }
    }

    @Test
    fun sentMessagesAppearInOrder() {
        val group = openChat()
        send("first light")
        send("second light")
        // The message sent first must sit higher, that is, have the smaller y.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("first light") < top("second light"))
        assertEquals(listOf("first light", "second light"), dust.server.messagesOf(group).map { it.getString("text") })
    }

    @Test
    fun anotherMembersMessageArrivesLive() {
        val group = openChat()
        val bea = dust.member("bea@example.org", group)
        // Bea posts straight to the server, so the text can only reach ada's screen as a live
        // event.
        runBlocking { bea.request("POST", "/groups/$group/chat", JSONObject().put("text", "over the ridge")) }
        dust.waitFor { shows("over the ridge") }
        // Bea's nickname is "bea", the part of her email before '@'.
        assertTrue(shows("bea"))
    }

    @Test
    fun historySurvivesARestartEncrypted() {
        // Signs in with remember on; after the restart no new sign-in is made.
        val group = openChat(remember = true)
        send("meet at the spring")
        dust.restart()
        dust.waitFor { dust.state.messages[group] != null }
        compose.onAllNodesWithContentDescription("Group chat")[0].performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { shows("meet at the spring") }
        assertEquals(listOf("meet at the spring"), history(group).map { it.getString("text") })
        val files = File(dust.app.filesDir, "vault").listFiles()!!
        assertTrue(files.isNotEmpty())
        // ISO_8859_1 maps every byte to one character, so the plain word would be found in any
        // file that held it unencrypted.
        files.forEach { assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains("spring")) }
    }

    @Test
    fun clearEmptiesOnlyThatGroupsHistory() {
        val group = openChat()
        send("only here")
        dust.model.createGroup("Valley")
        // Creating Valley selects it, so the wait lasts until the selection moves off the first
        // group.
        dust.waitFor { dust.state.selected != group && !dust.state.busy }
        val other = dust.state.selected!!
        // Sent through the model rather than the UI, to fill a second history.
        dust.model.sendChat(other, "kept elsewhere")
        dust.waitFor { history(other).isNotEmpty() }
        compose.onNodeWithText("Clear").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { shows("Clear this phone's history?") }
        // Two nodes read "Clear" at this point, so the match is narrowed to the one inside the
        // dialog.
        compose.onNode(hasText("Clear") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { dust.state.messages[group]!!.isEmpty() && !shows("only here") }
        assertTrue(history(group).isEmpty())
        assertEquals(listOf("kept elsewhere"), history(other).map { it.getString("text") })
    }

    @Test
    fun aBlankDraftCannotBeSent() {
        openChat()
        // Whitespace only counts as blank.
        compose.onNodeWithText("Message").performTextReplacement("   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
    }
}
