/*
 * Holds one marker's coordinates, labels, palette slot, icon shape and optional tint.
 */
package com.galletro.dustcompanion

data class MapPoint(
  val id: String,
  val latitude: Double,
  val longitude: Double,
  val title: String,
  val subtitle: String,
  val slot: Int,
  val icon: String,
  val initial: String,
  val tint: Int? = null,
)
