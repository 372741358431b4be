/*
 * Turns category codes and byte counts into display text.
 */
package dev.calvatix.app

fun categoryName(value: String) = when (value) {
    "skewer" -> "竹签"
    "person" -> "人员"
    "rod" -> "杆状物"
    "circle" -> "圆形"
    else -> "通用"
}
/**
 * Whole KB are truncated, so 1536 gives "1 KB".
 */
fun formatBytes(value: Long) = if (value >= 1024 * 1024) "%.1f MB".format(value / 1_048_576.0) else "${value / 1024} KB"
