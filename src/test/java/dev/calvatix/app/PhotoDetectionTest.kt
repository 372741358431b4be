package dev.calvatix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoDetectionTest {
    @get:Rule(order = 0) val process = FreshProcess()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val viewModel get() = rule.activity.viewModel

    @Test
    fun photoIsDetectedAnnotatedAndCounted() {
        viewModel.importDetector()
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

    @Test
    fun resultImageZoomsPansAndSnapsBack() {
        viewModel.loadPhoto(pngUri(picture(640, 640, intArrayOf(Color.RED, 0, 0, 320))))
        viewModel.await()
        val image = rule.onNodeWithContentDescription("识别结果").performScrollTo()
        val before = screen()
        image.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f)) }
        image.performTouchInput { swipeRight(centerX - 100f, centerX + 50f) }
        assertFalse(before.sameAs(screen()))
        image.performTouchInput { pinch(center - Offset(120f, 0f), center - Offset(5f, 0f), center + Offset(120f, 0f), center + Offset(5f, 0f)) }
        assertTrue(before.sameAs(screen()))
    }

    private fun screen(): Bitmap {
        rule.waitForIdle()
        return rule.activity.screenshot()
    }

    @Test
    fun photoWithoutModelWaitsAndLargePhotoIsDownsampled() {
        viewModel.loadPhoto(pngUri(picture(3000, 1200)))
        viewModel.await()
        assertEquals("照片已就绪，请先导入或下载检测模型", viewModel.message)
        assertEquals(1500, viewModel.sourceImage!!.width)
        assertEquals(0, viewModel.inferenceCount)
    }

    @Test
    fun takenPhotoComesBackThroughTheFileProvider() {
        viewModel.importDetector()
        rule.onNodeWithText("拍照识别").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        rule.activity.contentResolver.openOutputStream(output)!!.use {
            picture(640, 640, intArrayOf(Color.GREEN, 64, 64, 96)).compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        viewModel.await()
        assertEquals(1, viewModel.result!!.boxes.single().classId)
    }

    @Test
    fun recognizeAgainFollowsTheConfidence() {
        rule.onNodeWithText("−").performClick()
        rule.onNodeWithText("置信度 30%").assertExists()
        viewModel.recognize()
        assertEquals("请先拍照或选择照片", viewModel.await().error)
        viewModel.importDetector()
        // The red square fills one window (score 1), the green one is 16 px off the grid (2/3).
        viewModel.loadPhoto(pngUri(picture(640, 640, intArrayOf(Color.RED, 64, 64, 96), intArrayOf(Color.GREEN, 336, 320, 96))))
        assertEquals(2, viewModel.await().result!!.boxes.size)
        viewModel.confidence = 0.8f
        viewModel.recognize()
        assertEquals(listOf(0), viewModel.await().result!!.boxes.map { it.classId })
        assertEquals(2, viewModel.inferenceCount)
    }

    @Test
    fun annotatedImageIsSavedToTheGallery() {
        viewModel.saveResult()
        assertEquals("请先完成一次识别", viewModel.await().error)
        viewModel.importDetector()
        viewModel.loadPhoto(pngUri(picture(640, 640, intArrayOf(Color.RED, 320, 320, 96))))
        viewModel.await().saveResult()
        assertEquals("已保存到相册 Pictures / LingJing", viewModel.await().message)
        assertEquals(1, MainViewModel(appContext).savedCount)
        val columns = arrayOf(MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING, MediaStore.Images.Media.MIME_TYPE)
        appContext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Pictures/LingJing", it.getString(0).trimEnd('/'))
            assertEquals(0, it.getInt(1))
            assertEquals("image/jpeg", it.getString(2))
        }
    }
}
