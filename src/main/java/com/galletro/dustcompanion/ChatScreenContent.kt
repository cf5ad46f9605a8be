/*
 * Renders the group chat for one group id as a card whose layout depends on the available height.
 * ChatScreenContent reads maxHeight from its BoxWithConstraints scope and derives the compact and
 * composerOnly flags. It passes them, with its other inputs, to ChatPanel inside a padded Surface.
 * ChatPanel reads the notice, connection status and messages for gid from UiState, writes draft
 * edits into model.chatDrafts, and raises the shared clear flag instead of clearing anything
 * itself.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * invoke must be called inside a BoxWithConstraints so that maxHeight is the space actually given
 * to the chat.
 */
class ChatScreenContent(
    private val state: UiState,
    private val gid: String,
    private val text: String,
    private val model: AppModel,
    private val dismiss: () -> Unit,
    private val clear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Short screens get tighter padding; very short ones show only the composer.
        val compact = boxWithConstraintsScope.maxHeight < 420.dp
        // Because 180dp is below 420dp, composerOnly implies compact: at 300dp only compact holds,
        // while at 150dp both do.
        val composerOnly = boxWithConstraintsScope.maxHeight < 180.dp
        // The width is capped at 760dp but fills narrower screens, and the height always fills the
        // box.
        Surface(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(if (compact) 4.dp else 16.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            // A fresh ChatPanel is built and invoked on each recomposition, so it keeps no state
            // of its own between calls.
            ChatPanel(composerOnly, compact, state, gid, text, model, dismiss, clear)()
        }
    }
}

internal class ChatPanel(
    private val composerOnly: Boolean,
    private val compact: Boolean,
    private val state: UiState,
    private val gid: String,
    private val text: String,
    private val model: AppModel,
    private val dismiss: () -> Unit,
    private val clear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Padding steps down from 16 to 8 to 4dp, and composerOnly is checked first because it is
        // also compact.
        Column(
            Modifier.padding(if (composerOnly) 4.dp else if (compact) 8.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 8.dp),
        ) {
            if (!composerOnly) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("Group chat"),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // In compact mode Clear moves into the header because the lower button row is
                    // replaced. When composerOnly hides the header, no Clear is shown at all.
                    if (compact) TouchTextButton(onClick = { clear.value = true }) { Text(tr("Clear")) }
                    TouchTextButton(onClick = dismiss) { Text(tr("Close")) }
                }
            }
            if (!compact) Text(
                state.chatNotice,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            // Shows a placeholder while no status is recorded for this group.
            if (!compact) Text(state.connections[gid] ?: "Connecting…", fontSize = 12.sp)
            val messages = state.messages[gid].orEmpty()
            val scroll = rememberLazyListState()
            // Follow the newest message whenever the last message id changes
            LaunchedEffect(messages.lastOrNull()?.optString("id")) {
                if (messages.isNotEmpty()) scroll.animateScrollToItem(messages.lastIndex)
            }
            // weight(1f) gives the list all the height left by the header and composer, which
            // keeps the composer on screen.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                scroll,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LazyColumn requires keys to be unique, so each message needs a distinct id, and
                // item state follows the message rather than its position.
                items(
                    messages,
                    key = { it.getString("id") },
                ) { ChatMessage(it) }
            }
            if (compact) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With the header hidden, Close appears here so that the panel can still be
                    // dismissed.
                    if (composerOnly) TouchTextButton(onClick = dismiss) { Text(tr("Close")) }
                    OutlinedTextField(
                        text,
                        {
                            // Edits longer than 1000 characters are dropped, leaving the stored
                            // draft unchanged. The field shows the text parameter, so it updates
                            // only when the caller recomposes.
                            if (it.length <= 1000) {
                                model.chatDrafts[gid] = it
                            }
                        },
                        Modifier.weight(1f),
                        label = { Text(tr("Message")) },
                        singleLine = true,
                    )
                    SendButton(model, gid, text, state)
                }
            } else {
                OutlinedTextField(
                    text,
                    {
                        if (it.length <= 1000) {
                            model.chatDrafts[gid] = it
                        }
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text(tr("Message")) },
                    maxLines = 4,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This only sets the shared flag, and reading and resetting it is up to
                    // whoever owns clear.
                    TouchTextButton(onClick = { clear.value = true }) { Text(tr("Clear")) }
                    Spacer(Modifier.weight(1f))
                    SendButton(model, gid, text, state)
                }
            }
        }
    }
}
