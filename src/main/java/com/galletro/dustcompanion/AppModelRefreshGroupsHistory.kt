/*
 * Reads a group's stored chat history, keyed by server, account and group id.
 */
package com.galletro.dustcompanion

internal fun AppModel.runRefreshGroupsHistory(session: LoginSession, account: String, id: String) =
    app.chat.read(session.server, account, id)
