/*
 * Letterboxes a source image into a size-by-size square, keeping its aspect ratio, and maps points
 * in the square back to clamped source coordinates.
 */
package dev.calvatix.app

import kotlin.math.roundToInt

data class Letterbox(val sourceWidth: Int, val sourceHeight: Int, val size: Int) {
  init { require(sourceWidth > 0 && sourceHeight > 0 && size > 0) }
  val scale = minOf(size.toFloat() / sourceWidth, size.toFloat() / sourceHeight)
  val resizedWidth = (sourceWidth * scale).roundToInt().coerceAtLeast(1)
  val resizedHeight = (sourceHeight * scale).roundToInt().coerceAtLeast(1)
  val padX = (size - resizedWidth) / 2; val padY = (size - resizedHeight) / 2
  /**
   * For 640x480 into 320, scale is 0.5, resized is 320x240 and padY is 40, so y(140) gives
   * 100*480/240 = 200.
   */
  fun x(value: Float) = ((value - padX) * sourceWidth / resizedWidth).coerceIn(0f, sourceWidth.toFloat())
  fun y(value: Float) = ((value - padY) * sourceHeight / resizedHeight).coerceIn(0f, sourceHeight.toFloat())
}
