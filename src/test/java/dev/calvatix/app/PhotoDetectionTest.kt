package dev.calvatix.app

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoDetectionTest {
    @Test
    fun photoIsDetectedAnnotatedAndCounted() {
        val viewModel = startedViewModel().importDetector()
        viewModel.loadPhoto(pngUri(picture(640, 640, intArrayOf(Color.RED, 320, 320, 96))))
        viewModel.await()
        assertEquals(null, viewModel.error)
        assertEquals("识别完成，发现 1 个目标", viewModel.message)
        val box = viewModel.result!!.boxes.single()
        assertEquals(0, box.classId)
        assertEquals(320f, box.left, 1f)
        assertEquals(416f, box.bottom, 1f)
        assertNotEquals(viewModel.sourceImage!!.getPixel(320, 360), viewModel.annotatedImage!!.getPixel(320, 360))
        assertEquals(1, viewModel.inferenceCount)
        assertEquals(1, MainViewModel(appContext).inferenceCount)
    }
}
