package dev.calvatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.max

fun annotate(bitmap: Bitmap, boxes: List<Detection>, labels: List<String>): Bitmap {
    val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(output)
    // Sizes follow the longest edge: a 4000 px image gives scale 4 and 12 px strokes.
    val scale = max(bitmap.width, bitmap.height) / 1000f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val colors = intArrayOf(Color.rgb(34, 101, 241), Color.rgb(0, 142, 151), Color.rgb(127, 69, 219), Color.rgb(218, 118, 19))
    boxes.forEachIndexed { order, box ->
        val color = colors[box.classId % colors.size]
        paint.color = color
        paint.style = Paint.Style.STROKE
        // At scale 0.5 the stroke would be 1.5 px, so the floor raises it to 2.
        paint.strokeWidth = (3f * scale).coerceAtLeast(2f)
        canvas.drawRect(box.left, box.top, box.right, box.bottom, paint)
        // Tags are numbered from 1 in list order, and a missing label falls back to the class id.
        val label = "#${order + 1} ${labels.getOrElse(box.classId) { "类别 ${box.classId}" }} ${(box.score * 100).toInt()}%"
        paint.style = Paint.Style.FILL
        paint.textSize = (22f * scale).coerceAtLeast(14f)
        paint.typeface = Typeface.DEFAULT_BOLD
        val tagHeight = paint.textSize + 12f * scale
        // Capping at the image width keeps the left clamp's upper bound from going negative.
        val tagWidth = (paint.measureText(label) + 16f * scale).coerceAtMost(bitmap.width.toFloat())
        // Keep the label tag inside the image horizontally and above the top edge.
        val left = box.left.coerceAtMost(bitmap.width - tagWidth).coerceAtLeast(0f)
        // At the top edge the tag overlaps into the box.
        val top = (box.top - tagHeight).coerceAtLeast(0f)
        canvas.drawRoundRect(left, top, left + tagWidth, top + tagHeight, 5f * scale, 5f * scale, paint)
        paint.color = Color.WHITE
        canvas.drawText(label, left + 8f * scale, top + tagHeight - 7f * scale, paint)
    }
    return output
}
