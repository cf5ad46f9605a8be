/*
 * Chooses a button label from a member's role: admin gets Demote with a down symbol, and any other
 * role gets Promote with an up symbol.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class GroupMemberRoleLabel(private val member: JSONObject) {
    @Composable
    fun RowScope.Content() {
        ButtonLabel(
            if (member.getString("role") == "admin") "Demote" else "Promote",
            if (member.getString("role") == "admin") ButtonSymbol.Down else ButtonSymbol.Up
        )
    }
}
