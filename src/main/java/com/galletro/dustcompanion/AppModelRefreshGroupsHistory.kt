package com.galletro.dustcompanion

/**
 * Throws NullPointerException when id is null, despite the nullable parameter.
 */
internal fun AppModel.runRefreshGroupsHistory(session: LoginSession, account: String, id: String?) =
    app.chat.read(session.server, account, id!!)
