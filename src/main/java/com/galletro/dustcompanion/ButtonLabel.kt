/*
 * Lays out a button's content as a row with a 20dp icon and optional text. A symbol that carries a
 * vector is shown as a standard Icon. Otherwise the symbol is drawn by hand on a Canvas in the
 * current content color, using points on a 24-unit grid scaled to the canvas width. Filled
 * straight-edged shapes go through the private polygon helper. A symbol with no vector and no
 * drawing branch leaves an empty 20dp slot.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ButtonLabel(label: String, symbol: ButtonSymbol, maxLines: Int = 2) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The test tag includes the symbol name, so each icon slot can be found in tests whether a
        // vector or the canvas fills it.
        val iconModifier = Modifier
            .size(20.dp)
            .testTag("button-icon-${symbol.name}")
        symbol.vector?.let { Icon(it, null, iconModifier) } ?: run {
            // The content color is read here because composition locals can only be read in
            // composable scope, and the Canvas draw block is not composable.
            val color = LocalContentColor.current
            Canvas(iconModifier) {
                // Symbols are drawn on a 24x24 grid scaled to the canvas width
                val unit = size.width / 24f
                // Maps grid coordinates to pixels. For example, on a 60px-wide canvas unit is 2.5,
                // so p(12f, 12f) lands at (30, 30).
                fun p(x: Float, y: Float) = Offset(x * unit, y * unit)
                // Outlined shapes share this 2-unit stroke, and the lines pass the same width
                // directly.
                val stroke = Stroke(width = 2f * unit)
                when (symbol) {
                    ButtonSymbol.Expand -> {
                        // Corner brackets: one horizontal and one vertical stroke per corner
                        listOf(3f to 3f, 21f to 3f, 3f to 21f, 21f to 21f).forEach { (x, y) ->
                            drawLine(color, p(x, y), p(if (x == 3f) 9f else 15f, y), 2f * unit)
                            // For the corner (21, 3), the horizontal arm runs to (15, 3) and the
                            // vertical arm to (21, 9). Both arms are 6 units long and point
                            // inward.
                            drawLine(color, p(x, y), p(x, if (y == 3f) 9f else 15f), 2f * unit)
                        }
                    }
                    ButtonSymbol.Pause -> {
                        drawRoundRect(color, p(5f, 4f), Size(5f * unit, 16f * unit), CornerRadius(unit))
                        drawRoundRect(color, p(14f, 4f), Size(5f * unit, 16f * unit), CornerRadius(unit))
                    }
                    ButtonSymbol.Stop -> drawRoundRect(color, p(4f, 4f), Size(16f * unit, 16f * unit), CornerRadius(2f * unit))
                    ButtonSymbol.Copy -> {
                        // The front sheet is outlined, and the two lines form an L on the left and
                        // bottom that stands in for the sheet behind it.
                        drawRoundRect(color, p(8f, 3f), Size(12f * unit, 15f * unit), CornerRadius(unit), style = stroke)
                        drawLine(color, p(4f, 7f), p(4f, 21f), 2f * unit)
                        drawLine(color, p(4f, 21f), p(16f, 21f), 2f * unit)
                    }
                    ButtonSymbol.Group -> {
                        drawCircle(color, 3f * unit, p(9f, 7f), style = stroke)
                        drawCircle(color, 2.5f * unit, p(18f, 8f), style = stroke)
                        // A start angle of 180 with a 180-degree sweep draws the upper half of the
                        // oval, forming shoulders under the head circle.
                        drawArc(color, 180f, 180f, false, p(2f, 13f), Size(14f * unit, 12f * unit), style = stroke)
                        drawArc(color, 250f, 110f, false, p(12f, 14f), Size(10f * unit, 10f * unit), style = stroke)
                    }
                    ButtonSymbol.Compass -> {
                        drawCircle(color, 10f * unit, p(12f, 12f), style = stroke)
                        // The four points make a filled needle inside the ring.
                        polygon(color, unit, 17f to 6f, 14f to 14f, 6f to 18f, 9f to 10f)
                    }
                    ButtonSymbol.Offline -> {
                        listOf(11f, 7f).forEach {
                            // For radius 11, the bounds start at (1, 10) with size 22, which
                            // centres the circle at (12, 21). Sweeping 90 degrees from 225 traces
                            // the top quarter, giving arcs above the dot.
                            drawArc(color, 225f, 90f, false, p(12f - it, 21f - it), Size(2f * it * unit, 2f * it * unit), style = stroke)
                        }
                        drawCircle(color, 1.5f * unit, p(12f, 21f))
                        drawLine(color, p(3f, 3f), p(22f, 22f), 2f * unit)
                    }
                    ButtonSymbol.Circle -> drawCircle(color, 8f * unit, p(12f, 12f), style = stroke)
                    ButtonSymbol.Triangle -> polygon(color, unit, 12f to 3f, 22f to 21f, 2f to 21f)
                    ButtonSymbol.Diamond -> polygon(color, unit, 12f to 2f, 22f to 12f, 12f to 22f, 2f to 12f)
                    ButtonSymbol.Flag -> {
                        drawLine(color, p(5f, 3f), p(5f, 22f), 2f * unit)
                        polygon(color, unit, 5f to 3f, 21f to 3f, 17f to 8f, 21f to 13f, 5f to 13f)
                    }
                    else -> Unit
                }
            }
        }
        // Weight with fill = false lets long text shrink and ellipsize without claiming spare
        // width. An empty label shows only the icon.
        if (label.isNotEmpty()) Text(
            tr(label),
            Modifier.weight(1f, fill = false),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines
        )
    }
}
/**
 * The first point starts the path and each later point adds a straight edge. close() joins the
 * last point back to the first, and the path is drawn filled because no style is given.
 */
private fun DrawScope.polygon(color: Color, unit: Float, vararg points: Pair<Float, Float>) {
    val path = Path()
    points.forEachIndexed { index, (x, y) ->
        if (index == 0) path.moveTo(x * unit, y * unit) else path.lineTo(x * unit, y * unit)
    }
    path.close()
    drawPath(path, color)
}
