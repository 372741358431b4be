/*
 * Follows detected boxes across video frames. Each update call drops stale tracks, predicts every
 * track's BoxKalman filter forward, and matches observations in two rounds: an appearance cascade
 * for confirmed tracks with stored features, then an overlap-cost round. It then updates the
 * matched tracks, deletes unmatched tentative tracks and starts new tracks from leftover
 * detections. Tracks, the id counter, the last timestamp and the confirmation totals persist
 * between calls, so timestamps must not decrease until reset clears everything.
 */
package dev.calvatix.app

import kotlin.math.sqrt

/**
 * Tracks unseen for longer than maxAgeSeconds are dropped at the start of each update; a track is
 * confirmed once its hits reach confirmations.
 */
class DeepSortTracker(
    private val maxAgeSeconds: Double = 2.0,
    private val confirmations: Int = 3,
) {
    private val tracks = mutableListOf<Track>()
    private var nextId = 1
    private var previousTime: Double? = null
    /**
     * The total counts every confirmation since the last reset, and totals splits that count by
     * classId; neither is lowered when tracks are removed.
     */
    private var total = 0
    private val totals = mutableMapOf<Int, Int>()

    fun reset() {
        tracks.clear()
        nextId = 1
        previousTime = null
        total = 0
        totals.clear()
    }

    fun update(input: List<TrackObservation>, timestampSeconds: Double): TrackingResult {
        require(timestampSeconds.isFinite()) { "跟踪时间戳无效" }
        require(previousTime == null || timestampSeconds >= previousTime!!) {
            "视频时间倒退，请重置跟踪"
        }
        // Only the first 100 observations are used. Each must have finite edges and score,
        // positive width and height, and a classId of at least 0. Appearance vectors are scaled to
        // unit length so that a dot product later gives cosine similarity.
        val observations = input.take(100).map { observation ->
            require(
                observation.box.left.isFinite() && observation.box.top.isFinite() &&
                    observation.box.right.isFinite() && observation.box.bottom.isFinite() &&
                    observation.box.score.isFinite() && observation.box.right > observation.box.left &&
                    observation.box.bottom > observation.box.top && observation.box.classId >= 0,
            )
            observation.copy(appearance = observation.appearance?.let(::normalized))
        }
        tracks.removeAll { timestampSeconds - it.lastSeen > maxAgeSeconds }
        // The first call uses 0.1. Otherwise the gap is clamped, for example 10.0 to 10.5 gives
        // 0.5, and 10.0 to 15.0 gives 2.0.
        val dt = previousTime?.let { (timestampSeconds - it).coerceIn(0.001, 2.0) } ?: 0.1
        previousTime = timestampSeconds
        tracks.forEach { track ->
            track.filter.predict(dt)
            // Every surviving track counts a miss here, and a match resets it to 0, so missed is 1
            // at matching time for a track matched in the previous call.
            track.missed += 1
        }
        val unmatchedDetections = observations.indices.toMutableSet()
        val unmatchedTracks = tracks.indices.toMutableSet()
        val matches = mutableListOf<Pair<Int, Int>>()

        fun associate(
            trackSubset: List<Int>,
            limit: Double,
            appearance: Boolean,
        ) {
            // This snapshot excludes detections already taken by earlier rounds, so each detection
            // can be matched only once across rounds.
            val detectionSubset = unmatchedDetections.toList()
            if (trackSubset.isEmpty() || detectionSubset.isEmpty()) return
            val cost = Array(trackSubset.size) { row ->
                DoubleArray(detectionSubset.size) { col ->
                    val track = tracks[trackSubset[row]]
                    val det = observations[detectionSubset[col]]
                    if (
                        track.classId != det.box.classId ||
                        track.filter.distance(det.box) > 9.4877
                    ) {
                        // A different class or a filter distance above the 9.4877 gate gets a
                        // prohibitive cost, which keeps the pair from being treated as a real
                        // candidate.
                        1_000_000.0
                    } else if (appearance) {
                        appearanceDistance(track.features, det.appearance)
                    } else if (
                        track.features.isEmpty() ||
                        det.appearance == null ||
                        appearanceDistance(track.features, det.appearance) <= 0.60
                    ) {
                        // The overlap cost is 1 minus IoU, so a perfect overlap costs 0. It is
                        // used only when there is no appearance evidence or the appearance
                        // distance is at most 0.60.
                        1.0 - YoloDecoder.iou(track.box(), det.box)
                    } else {
                        1_000_000.0
                    }
                }
            }
            // Rows and columns returned by the solver are mapped back to track and detection
            // indices and removed from the unmatched sets.
            Assignment.solve(cost, limit)
                .forEach { (row, col) ->
                    val trackIndex = trackSubset[row]
                    val detectionIndex = detectionSubset[col]
                    matches += trackIndex to detectionIndex
                    unmatchedTracks -= trackIndex
                    unmatchedDetections -= detectionIndex
                }
        }
        // Appearance matching cascade: confirmed tracks with features, fewest missed frames first
        tracks.indices
            .filter { tracks[it].confirmed && tracks[it].features.isNotEmpty() }
            .groupBy { tracks[it].missed }
            .toSortedMap()
            .values
            .forEach { associate(it, 0.30, true) }
        // IoU matching for tentative, just-missed or recently seen featureless tracks
        associate(
            unmatchedTracks
                .filter {
                    val track = tracks[it]
                    // A missed value of 1 means the track was matched in the previous call.
                    !track.confirmed || track.missed == 1 ||
                        (track.features.isEmpty() && timestampSeconds - track.lastSeen <= 0.60)
                },
            0.70,
            false,
        )
        matches.forEach { (trackIndex, detectionIndex) ->
            val track = tracks[trackIndex]
            val observation = observations[detectionIndex]
            track.filter.update(observation.box)
            track.score = observation.box.score
            track.lastSeen = timestampSeconds
            track.hits += 1
            track.missed = 0
            track.remember(observation)
            confirm(track)
        }
        // Unmatched tentative tracks are deleted at once, while confirmed ones coast until
        // maxAgeSeconds. Objects are removed rather than indices because indices shift during
        // removal.
        tracks.removeAll(
            unmatchedTracks.filter { !tracks[it].confirmed }.map(tracks::get).toSet(),
        )
        unmatchedDetections.forEach { detectionIndex ->
            if (tracks.size >= 200) return@forEach
            val track = Track(nextId++, observations[detectionIndex], timestampSeconds)
            // A new track starts with one hit, so with confirmations set to 1 it is confirmed
            // immediately and counted in the totals.
            confirm(track)
            tracks += track
        }
        return TrackingResult(
            tracks
                .filter { it.missed == 0 || (it.confirmed && timestampSeconds - it.lastSeen <= 0.35) }
                .map {
                    TrackedTarget(
                        it.id,
                        it.box(),
                        it.confirmed,
                        it.missed > 0,
                        it.trail.toList(),
                    )
                },
            total,
            totals.toMap(),
        )
    }

    private fun confirm(track: Track) {
        // The confirmed flag keeps a track from being counted twice.
        if (!track.confirmed && track.hits >= confirmations) {
            track.confirmed = true
            total += 1
            totals[track.classId] = (totals[track.classId] ?: 0) + 1
        }
    }

    private class Track(
        val id: Int,
        observation: TrackObservation,
        time: Double,
    ) {
        val filter = BoxKalman(observation.box)
        val classId = observation.box.classId
        var score = observation.box.score
        var lastSeen = time
        var hits = 1
        var missed = 0
        var confirmed = false
        /**
         * This gallery of appearance vectors is capped at 30 and the centre trail at 24, with the
         * oldest entries dropped first.
         */
        val features = ArrayDeque<FloatArray>()
        val trail = ArrayDeque<TrackPoint>()

        init {
            remember(observation)
        }

        fun remember(observation: TrackObservation) {
            observation.appearance?.let {
                features.addLast(it.copyOf())
                while (features.size > 30) features.removeFirst()
            }
            trail.addLast(
                TrackPoint(
                    (observation.box.left + observation.box.right) / 2f,
                    (observation.box.top + observation.box.bottom) / 2f,
                ),
            )
            while (trail.size > 24) trail.removeFirst()
        }

        fun box(): Detection = filter.box(classId, score)
    }

    companion object {
        private fun appearanceDistance(
            gallery: Collection<FloatArray>,
            feature: FloatArray?,
        ): Double {
            // A very large distance acts as no appearance match.
            if (feature == null || gallery.isEmpty()) return 1_000_000.0
            return gallery.minOf { candidate ->
                if (candidate.size != feature.size) return@minOf 1_000_000.0
                var dot = 0.0
                for (index in candidate.indices) {
                    dot += candidate[index].toDouble() * feature[index]
                }
                (1 - dot).coerceIn(0.0, 2.0)
            }
        }

        private fun normalized(feature: FloatArray): FloatArray {
            require(
                feature.isNotEmpty() && feature.all { it.isFinite() },
            )
            // For example, [3, 4] has a norm of 5 and becomes [0.6, 0.8].
            val norm = sqrt(feature.sumOf { it.toDouble() * it })
            // Vectors with near-zero length are rejected, so the division cannot blow up.
            require(norm > 1e-12)
            return FloatArray(feature.size) { (feature[it] / norm).toFloat() }
        }
    }
}
