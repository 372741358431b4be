package dev.calvatix.app

/**
 * One detection handed to the tracker, with its appearance embedding for classes that have one.
 */
data class TrackObservation(val box: Detection, val appearance: FloatArray?)

/**
 * A centre point of a target's box, in source pixels.
 */
data class TrackPoint(val x: Float, val y: Float)

/**
 * A tracked target in one frame; predicted means it was not matched in this frame.
 */
data class TrackedTarget(
    val id: Int,
    val box: Detection,
    val confirmed: Boolean,
    val predicted: Boolean,
    val trail: List<TrackPoint>,
)

/**
 * The targets shown for one frame, the running count of confirmed tracks and that count per class.
 */
data class TrackingResult(
    val targets: List<TrackedTarget>,
    val totalConfirmed: Int,
    val totals: Map<Int, Int>,
)
