/*
 * One processed frame, with its bitmap, tracking result, timings and detection counts.
 */
package dev.calvatix.app

import android.graphics.Bitmap

data class VideoFrame(
    val bitmap: Bitmap,
    val tracking: TrackingResult,
    val elapsedMs: Long,
    val timestampMs: Long,
    val detections: Int,
    val limited: Boolean,
)
