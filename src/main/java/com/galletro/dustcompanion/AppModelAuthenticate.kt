/*
 * Signs in to a server, registering first when asked and joining a group by invite afterwards.
 * Register and login go through a guest Api built with an empty token. The login's access token
 * becomes the saved session, and the invite join runs only after the account has loaded.
 */
package com.galletro.dustcompanion

import okhttp3.FormBody
import org.json.JSONObject

internal suspend fun AppModel.runAuthenticate(
    server: String,
    register: Boolean,
    email: String,
    password: String,
    nickname: String,
    phone: String,
    remember: Boolean,
    invite: String
) {
    val normalized = ServerAddress.normalize(server)
    val guest = Api(LoginSession(normalized, ""))
    if (register) {
        guest.request(
            "POST",
            "/auth/register",
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("nickname", nickname.trim())
                .put("phone_number", phone.trim())
        )
    }
    // Login is form-encoded, and the trimmed email is sent as the username.
    val form = FormBody.Builder()
        .add("username", email.trim()).add("password", password)
        .add("remember_me", remember.toString()).build()
    val login = JSONObject(guest.request(
        "POST",
        "/auth/login",
        form = form
    ))
    val session = LoginSession(normalized, login.getString("access_token"))
    app.saveSession(session, remember)
    loginPassword.value = ""
    app.prefs.edit().putString("server", normalized).apply()
    serverAddress.value = normalized
    loadAccount()
    // A blank invite skips the join; otherwise the joined group is selected once the list has been
    // refreshed.
    if (invite.isNotBlank()) {
        val joined = JSONObject(
            api.request("POST", "/groups/join", JSONObject().put("token", invite.trim()))
        )
        refreshGroups()
        select(joined.getString("id"))
    }
}
