/*
 * Draws an 84 by 96 marker bitmap. The shape name picks a path, and unknown names fall back to a
 * pin outline. The path is filled with the tint or a slot-derived hue and outlined in white. It is
 * then labelled with the first letter of initial in upper case, and a small white dot is drawn
 * below it.
 */
package com.galletro.dustcompanion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import kotlin.math.cos
import kotlin.math.sin

object MarkerArtwork {
  // Golden-angle hue steps keep neighbouring slots visually distinct.
  fun color(slot: Int): Int =
    Color.HSVToColor(floatArrayOf(((slot * 137.50776) % 360).toFloat(), .74f, .94f))

  fun bitmap(slot: Int, shape: String, initial: String, tint: Int? = null): Bitmap {
    val size = 84
    // The extra height below the 84 px shape leaves room for the dot centred at y 90.
    val bitmap = Bitmap.createBitmap(size, 96, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val path =
      Path().apply {
        when (shape) {
          "circle" -> addCircle(42f, 39f, 29f, Path.Direction.CW)
          "star" ->
            repeat(10) { index ->
              val angle = Math.PI * index / 5 - Math.PI / 2
              // Ten vertices alternate between the outer and inner radius, which gives five points
              // starting straight up.
              val radius = if (index % 2 == 0) 34 else 17
              val x = 42f + (cos(angle) * radius).toFloat()
              val y = 40f + (sin(angle) * radius).toFloat()
              if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
          "diamond" -> moveTo(42f, 8f).run { lineTo(74f, 40f); lineTo(42f, 72f); lineTo(10f, 40f) }
          "triangle" -> moveTo(42f, 7f).run { lineTo(75f, 70f); lineTo(9f, 70f) }
          "flag" -> moveTo(17f, 76f).run {
            lineTo(17f, 12f)
            lineTo(72f, 12f)
            lineTo(60f, 32f)
            lineTo(72f, 52f)
            lineTo(17f, 52f)
          }
          else ->
            moveTo(42f, 86f).run {
              cubicTo(30f, 65f, 11f, 55f, 11f, 36f)
              cubicTo(11f, -3f, 73f, -3f, 73f, 36f)
              cubicTo(73f, 55f, 54f, 65f, 42f, 86f)
            }
        }
        // This joins the last vertex back to the first for the star, diamond, triangle, flag and
        // pin outlines.
        close()
      }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = tint ?: color(slot)
    canvas.drawPath(path, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3f
    paint.color = Color.WHITE
    canvas.drawPath(path, paint)
    paint.style = Paint.Style.FILL
    paint.color = Color.rgb(16, 37, 31)
    paint.textSize = 28f
    paint.isFakeBoldText = true
    paint.textAlign = Paint.Align.CENTER
    canvas.drawText(
      initial.take(1).uppercase(),
      42f,
      if (shape == "triangle") 57f else 48f,
      paint,
    )
    paint.color = Color.WHITE
    canvas.drawCircle(42f, 90f, 3f, paint)
    return bitmap
  }
}
