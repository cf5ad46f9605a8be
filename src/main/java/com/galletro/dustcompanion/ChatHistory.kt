package com.galletro.dustcompanion

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Keeps a bounded, per-conversation group-chat cache in the vault. */
class ChatHistory(context: Context, private val vault: Vault) {
    /** Server, account and group keys keep chat caches scoped per conversation. */
    private fun scope(server: String, account: String, group: String) = "$server\n$account\n$group"
    /** Derives the cache filename from a SHA-256 hash of the scope. */
    private fun filename(scope: String) = "chat-" + MessageDigest.getInstance("SHA-256")
        .digest(scope.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized
    /** Loads the newest 500 cached messages; missing or corrupt history reads as empty. */
    fun read(server: String, account: String, group: String): List<JSONObject> {
        val scope = scope(server, account, group)
        // takeLast still caps the result at 500 even if the stored array is longer.
        return runCatching { JSONArray(vault.read(filename(scope), scope, true) ?: "[]").objects().takeLast(500) }.getOrDefault(emptyList())
    }

    /**
     * read is also synchronized. The lock is reentrant, so calling it from append does not
     * deadlock.
     */
    @Synchronized
    /** Adds a message, drops duplicate IDs, sorts by send time and persists only the newest 500 records. */
    fun append(server: String, account: String, group: String, message: JSONObject): List<JSONObject> {
        // distinctBy keeps the first copy, so a message whose id is already cached does not
        // replace it. A message missing "id" or "sent_at" throws here. sent_at sorts as text, so
        // the order is chronological only if every timestamp has one fixed-width format.
        val messages = (read(server, account, group) + message).distinctBy { it.getString("id") }
            .sortedBy { it.getString("sent_at") }.takeLast(500)
        val scope = scope(server, account, group)
        vault.write(filename(scope), scope, JSONArray(messages).toString(), true)
        return messages
    }

    @Synchronized
    /** Removes the exact conversation cache. */
    fun clear(server: String, account: String, group: String) {
        // Only this conversation's hashed file is deleted.
        vault.delete(filename(scope(server, account, group)))
    }
}
