/*
 * Labels the login submit button from register, which recomposes when it changes: true shows
 * Create account with a person symbol, false shows Sign in.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginSubmitLabel(private val register: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        ButtonLabel(
            if (register.value) "Create account" else "Sign in",
            if (register.value) ButtonSymbol.Person else ButtonSymbol.Login
        )
    }
}
