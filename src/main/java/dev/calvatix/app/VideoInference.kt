/*
 * Turns one bitmap into detections, appearance embeddings and tracker output per call. Detections
 * are capped at the first 100. Only boxes whose class label names a person get embeddings, from an
 * encoder created when first needed. All capped boxes go to the tracker. close() releases the
 * detector and encoder.
 */
package dev.calvatix.app

import android.content.Context
import android.graphics.Bitmap

class VideoInference(private val context: Context, private val model: ModelInfo, private val confidence: Float) : AutoCloseable {
    private val detector = OnnxDetector()
    private var encoder: AppearanceEncoder? = null
    private val tracker = DeepSortTracker()
    private var dimensions = 0 to 0
    /**
     * Indices of labels whose lowercased, trimmed text is in the person-name set; these indices
     * are compared with classId.
     */
    private val personClasses =
        model.labels.indices.filter {
            model.labels[it].lowercase().trim() in setOf("person", "people", "pedestrian", "human", "人", "人员", "行人")
        }.toSet()

    fun process(bitmap: Bitmap, timestampMs: Long): VideoFrame {
        val started = System.nanoTime()
        // When the frame size changes, existing tracks are dropped by resetting the tracker.
        if (dimensions != (bitmap.width to bitmap.height)) {
            tracker.reset()
            dimensions = bitmap.width to bitmap.height
        }
        val output = detector.detect(bitmap, model, confidence)
        val limited = output.boxes.take(100)
        val personIndices =
            limited.indices.filter {
                limited[it].classId in personClasses
            }
        val appearance =
            if (personIndices.isEmpty()) {
                emptyMap()
            } else {
                val embedder = encoder ?: AppearanceEncoder(context).also { encoder = it }
                // The zip pairs the n-th embedding with the n-th person index, so the map is keyed
                // by position in limited. Non-person detections get null appearance.
                personIndices.zip(embedder.encode(bitmap, personIndices.map { limited[it] })).toMap()
            }
        val observations =
            limited.mapIndexed { index, detection ->
                TrackObservation(detection, appearance[index])
            }
        // The timestamp is converted to seconds; for example, 1500 ms becomes 1.5.
        val tracking = tracker.update(observations, timestampMs / 1_000.0)
        return VideoFrame(
            bitmap = bitmap,
            tracking = tracking,
            elapsedMs = (System.nanoTime() - started) / 1_000_000L,
            timestampMs = timestampMs,
            detections = output.boxes.size,
            limited = output.boxes.size > 100,
        )
    }

    override fun close() {
        detector.close()
        encoder?.close()
        encoder = null
    }
}
