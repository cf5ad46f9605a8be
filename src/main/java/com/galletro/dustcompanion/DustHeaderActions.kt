/*
 * Draws the header's action row as a composable invoked like a function, and holds no state beyond
 * the callbacks and flags passed at construction. Each button only forwards its click to one of
 * those callbacks. Both theme buttons share changeTheme, which receives true for the one described
 * as dark and false for the one described as bright. Profile and Sign out appear only when
 * nickname is non-null and inlineAccount is true.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class DustHeaderActions(
    private val changeTheme: (Boolean) -> Unit,
    private val about: () -> Unit,
    private val nickname: String?,
    private val inlineAccount: Boolean,
    private val profile: () -> Unit,
    private val signOut: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is a single symbol, so the semantics description gives screen readers the
            // text they need to announce the button.
            TouchTextButton(
                onClick = { changeTheme(true) },
                modifier = Modifier
                    .width(48.dp)
                    .semantics { contentDescription = "Dark theme" },
                contentPadding = PaddingValues(4.dp),
            ) {
                Text("\u263E")
            }
            TouchTextButton(
                onClick = { changeTheme(false) },
                modifier = Modifier
                    .width(48.dp)
                    .semantics { contentDescription = "Bright theme" },
                contentPadding = PaddingValues(4.dp),
            ) {
                Text("\u2600")
            }
            // The about callback is passed on directly because it already matches the onClick
            // type.
            TouchTextButton(onClick = about) {
                Text("About")
            }
            // Account actions are shown here only for a signed-in user in inline mode.
            if (nickname != null && inlineAccount) {
                TouchTextButton(onClick = profile) {
                    Text("Profile")
                }
                TouchTextButton(onClick = signOut) {
                    Text("Sign out")
                }
            }
        }
    }
}
