/*
 * Holds a single scored box with its class id and four edges.
 */
package dev.calvatix.app

data class Detection(
    val classId: Int,
    val score: Float,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
