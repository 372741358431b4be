/*
 * Runs OnnxDetector, AppearanceEncoder and ModelStore on bundled test resources under Robolectric.
 * It checks that loading takes labels and input size from the model and refuses shapes that do not
 * fit. It also checks that appearance vectors separate colours and that store entries without a
 * file are dropped.
 */
package dev.calvatix.app

import android.graphics.Color
import java.io.File
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    /**
     * Builds a ModelInfo for a bundled resource, with no labels and input size 320 unless a test
     * passes others.
     */
    private fun model(resource: String, labels: List<String> = emptyList(), decoder: String = "yolov8") =
        ModelInfo("m", "m", labels = labels, inputSize = 320, decoder = decoder, localPath = File(resourceUri(resource).path!!).absolutePath)

    @Test
    fun loadReadsNamesAndInputSizeFromTheModel() {
        val loaded = OnnxDetector().use { it.load(model("models/detector.onnx")) }
        assertEquals(listOf("person", "car"), loaded.labels)
        // The model's own 640 replaces the 320 passed in.
        assertEquals(640, loaded.inputSize)
    }

    @Test
    fun loadRejectsShapesThatDoNotFit() {
        OnnxDetector().use { detector ->
            val square = assertThrows(IllegalArgumentException::class.java) { detector.load(model("models/non-square.onnx")) }
            assertEquals("仅支持方形输入，尺寸 32–2048", square.message)
            // The model's output fits two labels, so three labels are refused, and so is the
            // yolov5 layout.
            val labels = assertThrows(IllegalArgumentException::class.java) { detector.load(model("models/detector.onnx", listOf("a", "b", "c"))) }
            assertEquals("输出维度与标签/解码器不匹配，请检查导出格式", labels.message)
            val decoder = assertThrows(IllegalArgumentException::class.java) { detector.load(model("models/detector.onnx", decoder = "yolov5")) }
            assertEquals("输出维度与标签/解码器不匹配，请检查导出格式", decoder.message)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceOfTheSameColourIsCloserThanOfAnother() {
        val image = picture(400, 200, intArrayOf(Color.RED, 0, 0, 100), intArrayOf(Color.RED, 150, 50, 100), intArrayOf(Color.GREEN, 300, 0, 100))
        // The boxes span (0,0)–(100,100), (150,50)–(250,150) and (300,0)–(400,100).
        val boxes = listOf(0f, 150f, 300f).map { Detection(0, 1f, it, if (it == 150f) 50f else 0f, it + 100f, if (it == 150f) 150f else 100f) }
        val (a, b, c) = AppearanceEncoder(appContext).use { it.encode(image, boxes) }
        // Cosine similarity: the dot product divided by the product of the two vector lengths,
        // which is 1 when the vectors point the same way.
        fun cosine(x: FloatArray, y: FloatArray) = x.indices.sumOf { (x[it] * y[it]).toDouble() } / sqrt(x.sumOf { it * it.toDouble() } * y.sumOf { it * it.toDouble() })
        assertEquals(512, a.size)
        assertTrue(cosine(a, b) > 0.99 && cosine(a, c) < 0.5)
    }

    @Test
    fun storeDropsEntriesWhoseFileIsGone() {
        val store = ModelStore(appContext)
        val kept = model("models/detector.onnx")
        // The second entry points at a file that was never written into the store directory.
        store.save(listOf(kept, kept.copy(id = "gone", localPath = File(store.directory, "gone.onnx").path)))
        assertEquals(listOf(kept), store.read())
    }
}
