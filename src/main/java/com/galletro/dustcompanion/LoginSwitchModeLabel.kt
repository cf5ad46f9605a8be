/*
 * Labels the mode-switch button with the other mode: while register is true it offers Sign in with
 * a login symbol, otherwise Create an account with a person symbol.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginSwitchModeLabel(private val register: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        ButtonLabel(
            if (register.value) "Already have an account? Sign in" else "Create an account",
            if (register.value) ButtonSymbol.Login else ButtonSymbol.Person
        )
    }
}
