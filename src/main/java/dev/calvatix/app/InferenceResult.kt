/*
 * Pairs a frame's detected boxes with an elapsed time in milliseconds.
 */
package dev.calvatix.app

data class InferenceResult(
    val boxes: List<Detection>,
    val elapsedMs: Long,
)
