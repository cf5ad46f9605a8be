/*
 * Flips a member's role with a PATCH, then refreshes groups; admin becomes member and any other
 * role becomes admin, read from the JSON given at construction.
 */
package com.galletro.dustcompanion

import org.json.JSONObject

internal class GroupMemberRoleToggle(
    private val model: AppModel,
    private val gid: String,
    private val id: String,
    private val member: JSONObject
) {
    suspend operator fun invoke() {
        model.api.request(
            "PATCH",
            "/groups/$gid/members/$id",
            JSONObject().put("role", if (member.getString("role") == "admin") "member" else "admin")
        )
        model.refreshGroups()
    }
}
