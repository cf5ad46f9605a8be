/*
 * Deletes the locally stored chat for one server, account and group.
 */
package com.galletro.dustcompanion

internal fun AppModel.runClearChat(session: LoginSession, account: String, group: String) {
    app.chat.clear(session.server, account, group)
}
