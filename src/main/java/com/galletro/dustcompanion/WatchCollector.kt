/*
 * Handles each message from a group's live feed. Every arrival resets the shared retry value to 1
 * and marks the group Live. After that, chat messages go to receiveChat, a snapshot replaces the
 * group's stored snapshot, and chat_gap sets a notice.
 */
package com.galletro.dustcompanion

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class WatchCollector(
    private val retry: Ref.LongRef,
    private val model: AppModel,
    private val session: LoginSession,
    private val account: String,
    private val id: String,
) : FlowCollector<JSONObject> {
    override suspend fun emit(message: JSONObject) {
        retry.element = 1
        model.mutable.update { it.copy(connections = it.connections + (id to "Live")) }
        // Messages with other or missing types do nothing beyond the retry reset and the Live
        // marking.
        when (message.optString("type")) {
            "chat" -> model.receiveChat(session, account, id, message)
            "snapshot" -> model.mutable.update { it.copy(snapshots = it.snapshots + (id to message)) }
            "chat_gap" -> model.mutable.update {
                it.copy(notice = "Some messages were missed. Live chat has no server backlog.")
            }
        }
    }
}
