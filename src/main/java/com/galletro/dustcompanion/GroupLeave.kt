/*
 * Removes the user ownId from group gid and refreshes groups; close runs only after both succeed,
 * so a failed request leaves the screen open.
 */
package com.galletro.dustcompanion

internal class GroupLeave(
    private val model: AppModel,
    private val gid: String,
    private val ownId: String,
    private val close: () -> Unit
) {
    suspend operator fun invoke() {
        model.api.request("DELETE", "/groups/$gid/members/$ownId")
        model.refreshGroups()
        close()
    }
}
