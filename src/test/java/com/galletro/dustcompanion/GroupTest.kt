/*
 * Robolectric UI tests for groups: creating, joining by invitation code, switching between groups,
 * member markers and icons, destinations and guidance, roles, leaving, revoked codes and removal.
 * The signed-in user ada drives the Compose screen, while other accounts act directly on
 * dust.server through their own Api clients. Results are checked both against
 * dust.server.membersOf (email to role) and against the live snapshot held in dust.state. Helpers
 * that read gid need a selected group, so tests call ownGroup or join first.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val dust = DustTestSupport()
    private val compose get() = dust.compose
    private val password = "a long secret phrase"
    /**
     * Throws if no group is selected yet, so it is read only after ownGroup, a join or a wait on
     * dust.state.selected.
     */
    private val gid get() = dust.state.selected!!
    /**
     * Null until the first live snapshot of the selected group arrives, in which case members and
     * destinations give empty lists rather than null.
     */
    private val snapshot get() = dust.state.selected?.let { dust.state.snapshots[it] }
    private val members get() = snapshot?.getJSONArray("members")?.objects().orEmpty()
    /**
     * Labels keep the snapshot's order, so a comparison such as listOf("Lake") also checks the
     * order.
     */
    private val destinations get() = snapshot?.getJSONArray("destinations")?.objects().orEmpty().map { it.getString("label") }

    /** Another account, registered and signed in through the Api client. */
    private fun account(email: String): Api = runBlocking {
        // Registration needs no session, so the client starts with an empty token, and every
        // account shares the same password.
        val anonymous = Api(LoginSession(dust.server.url, ""))
        anonymous.request("POST", "/auth/register", JSONObject().put("email", email).put("password", password)
            .put("nickname", email.substringBefore('@')).put("phone_number", ""))
        // Login takes a form body, while registration takes JSON.
        val form = FormBody.Builder().add("username", email).add("password", password).add("remember_me", "false").build()
        // The access token from the login answer builds a second, signed-in client that is
        // returned. The anonymous one is dropped.
        Api(LoginSession(dust.server.url, JSONObject(anonymous.request("POST", "/auth/login", form = form)).getString("access_token")))
    }

    /**
     * Blocks the test thread. A failed request throws out of here, so tests wrap expected refusals
     * in runCatching.
     */
    private fun Api.send(method: String, path: String, body: JSONObject? = null) = runBlocking { request(method, path, body) }

    /**
     * within narrows the match to nodes under a test tag, needed where several rows show the same
     * button. For example, click("Remove", "destination-$hut") hits only the Hut row. The click
     * action is invoked directly, without touch input.
     */
    private fun click(text: String, within: String? = null) = compose.onNode(
        if (within == null) hasText(text) else hasText(text) and hasAnyAncestor(hasTestTag(within))
    ).performSemanticsAction(SemanticsActions.OnClick)

    /** Signs in as ada and creates one group, waiting for its first live snapshot. */
    private fun ownGroup(name: String = "Ridge"): String {
        dust.signIn("ada@example.org")
        dust.model.createGroup(name)
        // Waiting on both conditions keeps later gid and snapshot reads from meeting null.
        dust.waitFor { dust.state.selected != null && snapshot != null }
        return gid
    }

    /**
     * Ada's own client creates a code for the selected group, and only the token is returned.
     */
    private fun invitation() = JSONObject(runBlocking { dust.model.api.request("POST", "/groups/$gid/invitations") }).getString("token")

    @Test
    fun createsAGroup() {
        dust.signIn("ada@example.org")
        compose.onNodeWithText("Group").performTextInput("Ridge")
        click("Create")
        dust.waitFor { snapshot != null }
        // The creator is the group's only member, with the admin role.
        assertEquals(mapOf("ada@example.org" to "admin"), dust.server.membersOf(gid))
        compose.onNodeWithText("Live · just now").assertExists()
    }

    @Test
    fun aSecondAccountJoinsWithACodeOnce() {
        val group = ownGroup()
        click("Create 24-hour, single-use code")
        dust.waitFor { compose.onAllNodes(hasTestTag("invitation-code")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save this code now. It is shown only when created.").assertExists()
        // Reads the code from the node's text semantics. single() fails if the node carries more
        // than one text.
        val code = compose.onNodeWithTag("invitation-code").fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        account("bo@example.org").send("POST", "/groups/join", JSONObject().put("token", code))
        assertEquals("member", dust.server.membersOf(group)["bo@example.org"])
        // The second use of the code is expected to throw, so the failure is captured and checked
        // after the membership assertion.
        val again = runCatching { account("cy@example.org").send("POST", "/groups/join", JSONObject().put("token", code)) }
        assertFalse("cy@example.org" in dust.server.membersOf(group))
        assertTrue(again.exceptionOrNull() is ApiError)
    }

    @Test
    fun selectsBetweenTwoGroups() {
        val north = ownGroup("North")
        click("New")
        compose.onNodeWithText("Group").performTextInput("South")
        click("Create")
        // gid != north shows that the new group became the selected one.
        dust.waitFor { dust.state.groups.size == 2 && gid != north }
        click("North")
        dust.waitFor { gid == north }
    }

    @Test
    fun anotherMembersPositionShowsAsAMarker() {
        val group = ownGroup()
        val bo = account("bo@example.org")
        bo.send("POST", "/groups/join", JSONObject().put("token", invitation()))
        // The position below must name this session id, which tracking/start returns for the
        // listed groups.
        val session = JSONObject(bo.send("POST", "/tracking/start", JSONObject().put("group_ids", JSONArray().put(group)))).getString("session_id")
        bo.send("POST", "/tracking/position", JSONObject().put("session_id", session).put("latitude", 46.5).put("longitude", 8.1)
            .put("accuracy", 5.0).put("recorded_at", Instant.now().toString()))
        // Exactly one marker is expected, because only bo has sent a position and ada has none.
        dust.waitFor { MapRenderState.visibleMarkers.value == 1 }
        val shown = members.single { it.optJSONObject("position") != null }
        assertEquals("bo", shown.getString("nickname"))
    }

    @Test
    fun changesMyMarker() {
        ownGroup()
        // The icon is chosen by content description, then checked in the snapshot that the server
        // sends back.
        compose.onNodeWithContentDescription("triangle").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { members.single().getString("icon") == "triangle" }
    }

    private fun addDestination(name: String, latitude: String) {
        click("Add destination")
        compose.onNodeWithText("Destination name").performTextInput(name)
        // performTextReplacement overwrites whatever the field already holds, unlike
        // performTextInput, which appends.
        compose.onNodeWithText("Latitude").performTextReplacement(latitude)
        compose.onNodeWithText("Longitude").performTextReplacement("8.0")
        click("Set destination")
        // Waiting for the label in the snapshot makes each call finish before the next one starts.
        dust.waitFor { name in destinations }
    }

    @Test
    fun addsAndRemovesDestinationsAndKeepsOneWhenAsked() {
        ownGroup()
        addDestination("Hut", "46.5")
        addDestination("Lake", "46.6")
        // The row tag is built from the destination's id, so the id is read from the snapshot.
        val hut = snapshot!!.getJSONArray("destinations").objects().single { it.getString("label") == "Hut" }.getString("id")
        click("Remove", "destination-$hut")
        dust.waitFor { destinations == listOf("Lake") }
        compose.onNodeWithTag("single-destination").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { dust.state.groups.single().getBoolean("single_destination") }
        // With single destination on, adding Peak must drop Lake.
        addDestination("Peak", "46.7")
        // The wait only ensured Peak is present; this equality shows Lake is gone as well.
        assertEquals(listOf("Peak"), destinations)
    }

    @Test
    fun guideMeShowsTheDistanceOnceThereIsAFix() {
        ownGroup()
        // 46.51 against the fix at 46.5 below is 0.01° of latitude, about 1.11 km, which is shown
        // as "1.1 km".
        dust.model.destination(gid, "Hut", "46.51", "8.0", "60")
        dust.waitFor { destinations.isNotEmpty() }
        shadowOf(dust.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = dust.app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click("Guide me")
        // The location is injected only once the locator listens. An earlier fix would reach no
        // listener.
        dust.waitFor { dust.model.offlineLocator.listening }
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.5; longitude = 8.0; accuracy = 4f; time = System.currentTimeMillis()
            // Both time stamps are set to now, so the fix is current.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        dust.waitFor { compose.onAllNodes(hasText("1.1 km")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("navigation-arrow").assertExists()
        click("Hide arrow")
        dust.waitFor { !dust.model.offlineLocator.enabled }
    }

    @Test
    fun promotesDemotesAndRemovesAMember() {
        val group = ownGroup()
        val bo = account("bo@example.org")
        bo.send("POST", "/groups/join", JSONObject().put("token", invitation()))
        // bo's user id builds the member-<id> tag of his row.
        val id = JSONObject(bo.send("GET", "/users/me")).getString("id")
        // Ada's snapshot must list both members before bo's row can be clicked.
        dust.waitFor { members.size == 2 }
        click("Promote", "member-$id")
        // Waiting for !busy as well keeps the next click from landing while this request is still
        // running.
        dust.waitFor { dust.server.membersOf(group)["bo@example.org"] == "admin" && !dust.state.busy }
        click("Demote", "member-$id")
        dust.waitFor { dust.server.membersOf(group)["bo@example.org"] == "member" && !dust.state.busy }
        click("Remove", "member-$id")
        dust.waitFor { members.size == 1 }
        assertFalse("bo@example.org" in dust.server.membersOf(group))
    }

    @Test
    fun theLastAdministratorCannotLeave() {
        val group = ownGroup()
        // bo joins as a plain member, so ada stays the only admin even though the group has two
        // members.
        account("bo@example.org").send("POST", "/groups/join", JSONObject().put("token", invitation()))
        click("Leave group")
        compose.onNodeWithTag("confirm-leave").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { dust.state.error != null }
        compose.onNodeWithText("The last administrator must promote someone before leaving or being demoted.").assertExists()
        assertEquals("admin", dust.server.membersOf(group)["ada@example.org"])
    }

    @Test
    fun joinsAndLeavesAGroup() {
        val bo = account("bo@example.org")
        // bo creates the group through the API, so ada is not a member until she joins through the
        // screen.
        val group = JSONObject(bo.send("POST", "/groups", JSONObject().put("name", "Bo's"))).getString("id")
        val code = JSONObject(bo.send("POST", "/groups/$group/invitations")).getString("token")
        dust.signIn("ada@example.org")
        compose.onNodeWithText("Invitation code").performTextInput(code)
        click("Join")
        dust.waitFor { dust.state.selected == group }
        click("Leave group")
        compose.onNodeWithTag("confirm-leave").performSemanticsAction(SemanticsActions.OnClick)
        dust.waitFor { dust.state.groups.isEmpty() }
        compose.onNodeWithText("Create a private group or join with an invitation code.").assertExists()
        // Leaving removes only ada. bo remains as the sole member.
        assertEquals(setOf("bo@example.org"), dust.server.membersOf(group).keys)
    }

    @Test
    fun aRevokedInvitationNoLongerJoins() {
        val group = ownGroup()
        click("Create 24-hour, single-use code")
        // The Revoke button appears with the code, so it marks that the invitation exists.
        dust.waitFor { compose.onAllNodes(hasText("Revoke invitation")).fetchSemanticsNodes().isNotEmpty() }
        val code = compose.onNodeWithTag("invitation-code").fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        click("Revoke invitation")
        // The button disappearing marks that revocation has finished.
        dust.waitFor { compose.onAllNodes(hasText("Revoke invitation")).fetchSemanticsNodes().isEmpty() }
        val refused = runCatching { account("bo@example.org").send("POST", "/groups/join", JSONObject().put("token", code)) }
        assertTrue(refused.exceptionOrNull() is ApiError)
        assertEquals(setOf("ada@example.org"), dust.server.membersOf(group).keys)
    }

    @Test
    fun aRemovedMemberLosesTheGroupAndItsMap() {
        val bo = account("bo@example.org")
        val group = JSONObject(bo.send("POST", "/groups", JSONObject().put("name", "Bo's"))).getString("id")
        val code = JSONObject(bo.send("POST", "/groups/$group/invitations")).getString("token")
        // signIn returns ada's user id, which the DELETE path below needs.
        val id = dust.signIn("ada@example.org")
        dust.model.joinGroup(code)
        dust.waitFor { snapshot != null }
        // A member sees no administration.
        compose.onNodeWithText("Promote").assertDoesNotExist()
        compose.onNodeWithText("Create 24-hour, single-use code").assertDoesNotExist()
        // bo, the admin, removes ada on the server. Ada's client only learns of it through its
        // live connection.
        bo.send("DELETE", "/groups/$group/members/$id")
        dust.waitFor { dust.state.groups.isEmpty() && !dust.state.busy }
        // The group's connection status records why it went away.
        assertEquals("Access removed", dust.state.connections[group])
        compose.onNodeWithText("Create a private group or join with an invitation code.").assertExists()
    }
}
