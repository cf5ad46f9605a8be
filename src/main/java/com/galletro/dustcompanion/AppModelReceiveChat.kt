/*
 * Appends an incoming chat message to the store, keyed by server, account and group.
 */
package com.galletro.dustcompanion

import org.json.JSONObject

internal fun AppModel.runReceiveChat(
    session: LoginSession,
    account: String,
    group: String,
    message: JSONObject
) =
    app.chat.append(session.server, account, group, message)
