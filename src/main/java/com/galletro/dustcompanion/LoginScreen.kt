package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign-in and account creation. The password lives in model.loginPassword so the model can clear
 * it; registering adds nickname, phone and an optional invitation code.
 */
@Composable
fun LoginScreen(model: AppModel, state: UiState, modifier: Modifier, openConfiguration: () -> Unit) {
    val register = rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    var remember by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("Welcome, explorer"), style = MaterialTheme.typography.headlineSmall)
        Text(tr("Find your people.\nStay together."), style = MaterialTheme.typography.bodyLarge)
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(),
            label = { Text(tr("Email")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            model.loginPassword.value, { model.loginPassword.value = it }, Modifier.fillMaxWidth(),
            label = { Text(tr("Password")) }, singleLine = true,
            supportingText = if (register.value) ({ Text(tr("12–128 characters. Spaces are preserved.")) }) else null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (register.value) {
            OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text(tr("Nickname")) }, singleLine = true)
            OutlinedTextField(
                phone, { phone = it }, Modifier.fillMaxWidth(),
                label = { Text(tr("Phone with +country code (optional)")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            OutlinedTextField(invite, { invite = it }, Modifier.fillMaxWidth(), label = { Text(tr("Invitation code (optional)")) }, singleLine = true)
        }
        Row(
            Modifier.fillMaxWidth().toggleable(remember, role = Role.Checkbox) { remember = it },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(remember, null)
            Text(tr("Remember me · up to 30 days"))
        }
        SkinButton(
            onClick = {
                model.authenticate(
                    model.serverAddress.value, email, model.loginPassword.value, nickname, phone, invite, remember, register.value,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { with(LoginSubmitLabel(register)) { Content() } }
        TouchTextButton(onClick = { register.value = !register.value }, Modifier.fillMaxWidth()) {
            with(LoginSwitchModeLabel(register)) { Content() }
        }
        SkinOutlinedButton(onClick = EnterOfflineAction(model), modifier = Modifier.fillMaxWidth()) {
            ButtonLabel("Use offline mode", ButtonSymbol.Offline)
        }
        TouchTextButton(onClick = openConfiguration, Modifier.fillMaxWidth()) {
            ButtonLabel("Appearance & configuration", ButtonSymbol.Settings)
        }
    }
}
