package dev.calvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TrackingRulesTest {
    private fun person(x: Float, classId: Int = 0) = Detection(classId, 0.9f, x, 100f, x + 50f, 200f)
    private fun seen(vararg boxes: Detection, appearance: FloatArray? = null) = boxes.map { TrackObservation(it, appearance) }
    private val red = floatArrayOf(1f, 0f)

    /** Three hits at 0.0, 0.1 and 0.2 s confirm a track. */
    private fun confirmed(appearance: FloatArray? = null) = DeepSortTracker().apply {
        repeat(3) { update(seen(person(100f + 5 * it), appearance = appearance), it * 0.1) }
    }

    @Test
    fun tracksAreConfirmedAfterThreeHitsAndCountedOncePerClass() {
        val tracker = DeepSortTracker()
        val results = (0 until 4).map { tracker.update(seen(person(100f + 5 * it), person(400f, 1)), it * 0.1) }
        assertEquals(listOf(0, 0, 2, 2), results.map { it.totalConfirmed })
        assertEquals(mapOf(0 to 1, 1 to 1), results.last().totals)
        assertEquals(listOf(1, 2), results.last().targets.map { it.id })
        assertEquals(4, results.last().targets.first().trail.size)
    }

    @Test
    fun anotherClassInTheSamePlaceIsANewTargetAndTentativeMissesAreDropped() {
        val tracker = DeepSortTracker()
        tracker.update(seen(person(100f)), 0.0)
        assertEquals(listOf(2), tracker.update(seen(person(100f, 1)), 0.1).targets.map { it.id })
    }

    @Test
    fun appearanceKeepsOrRefusesTheMatchOfConfirmedPeople() {
        val same = confirmed(red).update(seen(person(115f), appearance = floatArrayOf(2f, 0.1f)), 0.3)
        assertEquals(1, same.targets.single { !it.predicted }.id)
        val other = confirmed(red).update(seen(person(115f), appearance = floatArrayOf(0f, 1f)), 0.3)
        assertEquals(2, other.targets.single { !it.predicted }.id)
        assertEquals(listOf(1), other.targets.filter { it.predicted }.map { it.id })
    }

    @Test
    fun unseenTracksAgeOutAndTimeMayNotGoBack() {
        val tracker = confirmed()
        assertEquals(listOf(2), tracker.update(seen(person(115f)), 2.5).targets.map { it.id })
        val error = assertThrows(IllegalArgumentException::class.java) { tracker.update(seen(person(115f)), 1.0) }
        assertEquals("视频时间倒退，请重置跟踪", error.message)
    }

    @Test
    fun kalmanFollowsSteadyMotion() {
        val filter = BoxKalman(person(100f))
        for (step in 1..6) {
            filter.predict(0.1)
            filter.update(person(100f + 10 * step))
        }
        filter.predict(0.1)
        assertEquals(170f, filter.box(0, 1f).left, 3f)
        assertEquals(100f, filter.box(0, 1f).bottom - filter.box(0, 1f).top, 1f)
    }

    @Test
    fun assignmentMinimisesTheTotalAndLeavesCostsOverTheMaximumOut() {
        assertEquals(listOf(1 to 0, 0 to 1), Assignment.solve(arrayOf(doubleArrayOf(1.0, 2.0), doubleArrayOf(2.0, 10.0)), 5.0))
        assertEquals(listOf(0 to 0), Assignment.solve(arrayOf(doubleArrayOf(1.0, 9.0), doubleArrayOf(9.0, 9.0)), 5.0))
    }
}
