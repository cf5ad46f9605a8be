/*
 * Creates an invitation for group gid, puts its token into code, then refetches the group's
 * invitations into invitations so the list shows the new one.
 */
package com.galletro.dustcompanion

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class GroupInvitationCreate(
    private val model: AppModel,
    private val gid: String,
    private val code: MutableState<String>,
    private val invitations: MutableState<List<JSONObject>>
) {
    suspend operator fun invoke() {
        val res = model.api.request("POST", "/groups/$gid/invitations", JSONObject())
        // getString throws if the response has no token, and the list is then not refreshed.
        code.value = JSONObject(res).getString("token")
        val list = model.api.request("GET", "/groups/$gid/invitations")
        invitations.value = JSONArray(list).objects()
    }
}
