/*
 * Deletes one invitation by its id field, then refetches the group's invitations and replaces the
 * shared list state, so the screen shows the server's list rather than a locally edited copy.
 */
package com.galletro.dustcompanion

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class GroupInvitationRevoke(
    private val model: AppModel,
    private val gid: String,
    private val invitation: JSONObject,
    private val invitations: MutableState<List<JSONObject>>
) {
    suspend operator fun invoke() {
        model.api.request("DELETE", "/groups/$gid/invitations/${invitation.getString("id")}")
        val list = model.api.request("GET", "/groups/$gid/invitations")
        invitations.value = JSONArray(list).objects()
    }
}
