/*
 * Tracks one bounding box with a constant-velocity Kalman filter over an eight-value state: box
 * centre, aspect ratio, height and their velocities. The constructor seeds the state from a first
 * detection. After that, each frame calls predict with the elapsed seconds, distance to score
 * candidate detections, and update with the chosen one. box turns the current estimate back into a
 * Detection. All matrices are plain nested DoubleArrays handled by the private helpers at the end.
 */
package dev.calvatix.app

import kotlin.math.abs
import kotlin.math.pow

class BoxKalman(box: Detection) {
    // State: center x, center y, aspect ratio, height, followed by their velocities.
    private var mean = DoubleArray(8)
    /**
     * Holds the 8×8 state covariance; predict and update replace it with a new array rather than
     * changing it in place.
     */
    private var covariance = Array(8) { DoubleArray(8) }

    init {
        measurement(box).copyInto(mean)
        val height = mean[3]
        // Standard deviations scale with box height, and the velocities get the largest ones. For
        // height 40 this gives position std 4 and velocity std 25.
        val std = doubleArrayOf(height * 0.1, height * 0.1, 0.01, height * 0.1, height * 0.625, height * 0.625, 0.001, height * 0.625)
        for (index in std.indices) covariance[index][index] = std[index] * std[index]
    }

    fun predict(seconds: Double) {
        // Clamping keeps a zero or stalled frame gap from freezing the state and a long gap from
        // extrapolating too far.
        val dt = seconds.coerceIn(0.001, 2.0)
        val transition = identity(8)
        // Each of the first four values gains dt times its matching velocity.
        for (index in 0 until 4) transition[index][index + 4] = dt
        mean = DoubleArray(8) { row -> (0 until 8).sumOf { col -> transition[row][col] * mean[col] } }
        mean[2] = mean[2].coerceAtLeast(0.01)
        // These floors keep aspect ratio and height positive, which noise and box rely on.
        mean[3] = mean[3].coerceAtLeast(1.0)
        covariance = multiply(multiply(transition, covariance), transpose(transition))
        val height = mean[3]; val std = doubleArrayOf(height * 0.05, height * 0.05, 0.01, height * 0.05, height * 0.0625, height * 0.0625, 0.0001, height * 0.0625)
        // Process noise grows with dt, scaled by ten.
        for (index in std.indices) covariance[index][index] += std[index] * std[index] * dt * 10
    }

    private fun measurement(box: Detection): DoubleArray {
        val height = (box.bottom - box.top).toDouble()
        // For example, left 10, top 20, right 30, bottom 60 gives centre (20, 40), aspect 0.5 and
        // height 40.
        return doubleArrayOf((box.left + box.right) / 2.0, (box.top + box.bottom) / 2.0, (box.right - box.left) / height, height)
    }

    private fun noise(): DoubleArray {
        val height = mean[3].coerceAtLeast(1.0)
        return doubleArrayOf((height * 0.05).pow(2), (height * 0.05).pow(2), 0.01, (height * 0.05).pow(2))
    }

    private fun projected(): Array<DoubleArray> {
        val noise = noise()
        // Only the first four state values are measured, so the innovation covariance is the
        // top-left 4×4 block plus the measurement noise.
        return Array(4) { row -> DoubleArray(4) { column -> covariance[row][column] + if (row == column) noise[row] else 0.0 } }
    }

    fun distance(box: Detection): Double {
        val z = measurement(box)
        val delta = DoubleArray(4) { z[it] - mean[it] }
        val inverse = inverse(projected())
        // Squared Mahalanobis distance, where smaller means a better match; the floor absorbs
        // negative rounding.
        return (0 until 4).sumOf { row -> (0 until 4).sumOf { col -> delta[row] * inverse[row][col] * delta[col] } }.coerceAtLeast(0.0)
    }

    fun update(box: Detection) {
        val z = measurement(box)
        val residual = DoubleArray(4) { z[it] - mean[it] }
        // Builds the 8×4 Kalman gain from the covariance's first four columns times the inverse
        // innovation covariance.
        val gain = multiply(Array(8) { row -> covariance[row].copyOf(4) }, inverse(projected()))
        for (row in 0 until 8) mean[row] += (0 until 4).sumOf { col -> gain[row][col] * residual[col] }
        val a = identity(8)
        for (row in 0 until 8) for (col in 0 until 4) a[row][col] -= gain[row][col]
        val b = multiply(multiply(a, covariance), transpose(a))
        val noise = noise()
        // Together with the previous line, this is the Joseph-form covariance update.
        for (row in 0 until 8) for (col in 0 until 8) b[row][col] += (0 until 4).sumOf { gain[row][it] * noise[it] * gain[col][it] }
        // Averaging with the transpose removes asymmetry left by rounding.
        covariance = Array(8) { row -> DoubleArray(8) { col -> (b[row][col] + b[col][row]) / 2.0 } }
    }

    fun box(classId: Int, score: Float): Detection {
        // Width comes from aspect ratio times height, and both are floored at one pixel.
        val height = mean[3].coerceAtLeast(1.0); val width = (mean[2] * height).coerceAtLeast(1.0)
        return Detection(classId, score, (mean[0] - width / 2).toFloat(), (mean[1] - height / 2).toFloat(), (mean[0] + width / 2).toFloat(), (mean[1] + height / 2).toFloat())
    }

    private fun identity(size: Int) = Array(size) { row -> DoubleArray(size) { column -> if (row == column) 1.0 else 0.0 } }
    private fun transpose(value: Array<DoubleArray>) = Array(value[0].size) { row -> DoubleArray(value.size) { column -> value[column][row] } }
    private fun multiply(a: Array<DoubleArray>, b: Array<DoubleArray>) = Array(a.size) { row -> DoubleArray(b[0].size) { column -> (b.indices).sumOf { inner -> a[row][inner] * b[inner][column] } } }

    // Gauss-Jordan elimination with partial pivoting.
    private fun inverse(matrix: Array<DoubleArray>): Array<DoubleArray> {
        val size = matrix.size
        val augmented = Array(size) { row -> DoubleArray(size * 2).also { out -> matrix[row].copyInto(out); out[size + row] = 1.0 } }
        for (column in 0 until size) {
            // Picks the largest remaining entry in the column as the pivot, for numerical
            // stability.
            val pivot = (column until size).maxBy { abs(augmented[it][column]) }
            val swapped = augmented[column]; augmented[column] = augmented[pivot]; augmented[pivot] = swapped
            // Throws IllegalStateException when the matrix is near singular.
            check(abs(augmented[column][column]) > 1e-12) { "跟踪协方差无效" }
            val scale = augmented[column][column]
            for (index in augmented[column].indices) augmented[column][index] /= scale
            for (row in 0 until size) if (row != column) { val factor = augmented[row][column]; for (index in augmented[row].indices) augmented[row][index] -= factor * augmented[column][index] }
        }
        // The right half of the reduced matrix is the inverse.
        return Array(size) { row -> augmented[row].copyOfRange(size, size * 2) }
    }
}
