package com.galletro.dustcompanion

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** One chat entry: the author's nickname and the local time it was sent, then its text. */
@Composable
fun ChatMessage(json: JSONObject) {
    Column(Modifier.fillMaxWidth()) {
        Row {
            Text(json.getString("nickname"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Text(
                DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.parse(json.getString("sent_at"))),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        Text(json.getString("text"))
    }
}

/** Sends the group's draft and clears it; disabled while the draft is blank or an action runs. */
@Composable
fun SendButton(model: AppModel, gid: String, text: String, state: UiState) {
    SkinButton(
        onClick = {
            model.sendChat(gid, text)
            model.chatDrafts.remove(gid)
        },
        enabled = text.isNotBlank() && !state.busy,
    ) { ButtonLabel("Send", ButtonSymbol.Send) }
}
