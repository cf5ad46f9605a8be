/*
 * Animates map markers: update stores a from/to track per id and runs one shared progress from 0
 * to 1, while position reads each marker at that progress. New tracks start where the marker is
 * currently shown, so a mid-animation retarget continues smoothly.
 */
package com.galletro.dustcompanion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MapMotion {
  private data class Track(val from: DisplayPosition, val to: DisplayPosition)

  private val progress = Animatable(1f)
  private var tracks by mutableStateOf(emptyMap<String, Track>())

  fun position(id: String, fallback: DisplayPosition): DisplayPosition {
    val track = tracks[id] ?: return fallback
    return track.from.towards(track.to, progress.value)
  }

  suspend fun update(targets: Map<String, DisplayPosition>, immediate: Set<String>) {
    val next =
      targets.mapValues { (id, target) ->
        Track(if (id in immediate) target else position(id, target), target)
      }
    // Reset before swapping tracks so the new tracks never show at their end points.
    progress.snapTo(0f)
    tracks = next
    if (next.values.all { it.from == it.to }) {
      progress.snapTo(1f)
    } else {
      progress.animateTo(1f, tween(600, easing = LinearOutSlowInEasing))
    }
  }
}
