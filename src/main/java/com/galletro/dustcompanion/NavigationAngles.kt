/*
 * Normalises angle differences: relative returns a value in [0, 360) and shortestDelta a value in
 * [-180, 180). For example, shortestDelta(350, 10) is -20.
 */
package com.galletro.dustcompanion

object NavigationAngles {
  fun relative(bearing: Double, reference: Double): Double =
    ((bearing - reference) % 360.0 + 360.0) % 360.0

  fun shortestDelta(target: Double, current: Double): Double =
    (relative(target, current) + 180.0) % 360.0 - 180.0
}
