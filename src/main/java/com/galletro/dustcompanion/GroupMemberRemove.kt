/*
 * Removes member id from group gid through the API, then reloads the model's groups.
 */
package com.galletro.dustcompanion

internal class GroupMemberRemove(
    private val model: AppModel,
    private val gid: String,
    private val id: String
) {
    suspend operator fun invoke() {
        model.api.request("DELETE", "/groups/$gid/members/$id")
        model.refreshGroups()
    }
}
