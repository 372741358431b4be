/*
 * Checks how YoloDecoder parses the yolov8, yolov5 and end2end layouts for two labels, its
 * per-class NMS, and its error for output that fits no layout. It also checks how Letterbox maps
 * input pixels back to the source image.
 */
package dev.calvatix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DecodingRulesTest {
    /**
     * A 640 source in a 640 input needs no scaling or padding, so decoded boxes stay in input
     * pixels.
     */
    private val identity = Letterbox(640, 640, 640)
    private fun decode(data: FloatArray, shape: LongArray, decoder: String = "yolov8", threshold: Float = 0.25f) =
        YoloDecoder.decode(data, shape, decoder, 2, identity, threshold)

    @Test
    fun yolov8ReadsFieldMajorAndCandidateMajorAlike() {
        val a = floatArrayOf(100f, 100f, 50f, 50f, 0.9f, 0.1f)
        val b = floatArrayOf(300f, 300f, 40f, 40f, 0.2f, 0.8f)
        // Even indices take a's fields and odd ones take b's, giving shape [1, 6, 2]: six fields,
        // each listing both candidates.
        val fieldMajor = FloatArray(12) { if (it % 2 == 0) a[it / 2] else b[it / 2] }
        val expected = listOf(Detection(0, 0.9f, 75f, 75f, 125f, 125f), Detection(1, 0.8f, 280f, 280f, 320f, 320f))
        assertEquals(expected, decode(fieldMajor, longArrayOf(1, 6, 2)))
        assertEquals(expected, decode(a + b, longArrayOf(1, 2, 6)))
    }

    @Test
    fun yolov5MultipliesObjectnessAndThresholdApplies() {
        val candidate = floatArrayOf(100f, 100f, 50f, 50f, 0.5f, 0.9f, 0.1f)
        // The score is objectness times class score: 0.5 × 0.9 = 0.45.
        assertEquals(0.45f, decode(candidate, longArrayOf(1, 1, 7), "yolov5").single().score, 1e-6f)
        assertEquals(emptyList<Detection>(), decode(candidate, longArrayOf(1, 1, 7), "yolov5", 0.5f))
    }

    @Test
    fun end2endTakesEdgesAndSkipsInvalidClasses() {
        // The three rows end in 1, 0.5 and 2; only 1 is a whole class index valid for two labels.
        val rows = floatArrayOf(10f, 20f, 30f, 40f, 0.9f, 1f, 10f, 20f, 30f, 40f, 0.9f, 0.5f, 10f, 20f, 30f, 40f, 0.9f, 2f)
        assertEquals(listOf(Detection(1, 0.9f, 10f, 20f, 30f, 40f)), decode(rows, longArrayOf(1, 3, 6), "end2end"))
    }

    @Test
    fun nmsSuppressesOverlapsWithinAClassOnly() {
        val boxes = listOf(
            Detection(0, 0.9f, 0f, 0f, 10f, 10f),
            Detection(0, 0.8f, 1f, 0f, 11f, 10f),
            Detection(1, 0.7f, 1f, 0f, 11f, 10f),
            Detection(0, 0.6f, 50f, 50f, 60f, 60f),
        )
        // Boxes 0 and 1 overlap by 90 of 110 units, an IoU of about 0.82, so the lower-scoring one
        // goes; box 2 has the same area but another class.
        assertEquals(listOf(boxes[0], boxes[2], boxes[3]), YoloDecoder.nms(boxes, 0.45f))
    }

    @Test
    fun outputThatDoesNotFitTheLabelsIsRejected() {
        val error = assertThrows(IllegalArgumentException::class.java) { decode(FloatArray(14), longArrayOf(1, 2, 7)) }
        assertEquals("输出 [1, 2, 7] 与 2 个标签及 yolov8 不匹配；请核对标签顺序与导出格式", error.message)
    }

    @Test
    fun letterboxMapsBackToSourcePixelsWithinTheImage() {
        val box = Letterbox(1920, 1080, 640)
        // The scale is 640/1920 = 1/3, so 1080 becomes 360, and the 280 left over is split into
        // 140 above and 140 below.
        assertEquals(listOf(640, 360, 0, 140), listOf(box.resizedWidth, box.resizedHeight, box.padX, box.padY))
        assertEquals(960f, box.x(320f), 0.01f)
        assertEquals(540f, box.y(320f), 0.01f)
        // y(100) would be (100 − 140) × 3 = −120 and y(600) would be 1380; both are clamped to the
        // image.
        assertEquals(0f, box.y(100f))
        assertEquals(1080f, box.y(600f))
    }
}
