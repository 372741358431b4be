package dev.calvatix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingScreenTest {
    @get:Rule(order = 0) val process = FreshProcess()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val window get() = rule.activity.window

    /**
     * Registers a video with Robolectric's retriever: its duration and a picture every 100 ms, found
     * at each millisecond of its step, as a frame that takes longer than 100 ms moves VideoController
     * off the 100 ms grid.
     */
    private fun video(name: String, durationMs: Long, frame: (Int) -> Bitmap): Uri {
        val uri = Uri.parse("file:///sdcard/Movies/$name.mp4")
        val source = DataSource.toDataSource(appContext, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        val pictures = List((durationMs / 100).toInt(), frame)
        for (ms in 0 until durationMs) ShadowMediaMetadataRetriever.addScaledFrame(source, ms * 1_000L, 960, 960, pictures[(ms / 100).toInt()])
        return uri
    }

    private fun openVideo(uri: Uri) {
        rule.activity.viewModel.importDetector()
        rule.onNodeWithText("视频跟踪").performScrollTo().performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs what the worker posts without moving the clock, so that VideoController steps through
     * the video 100 ms a frame; the screen is brought up to date twice a second.
     */
    private fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
            rule.waitForIdle()
            if (done()) break
        }
    }

    @Test
    fun videoIsTrackedPausedRestartedAndClosed() {
        // A person (red) moving right and a car (green) moving down, one detector stride a frame.
        openVideo(video("walk", 600) { step -> picture(960, 960, intArrayOf(Color.RED, 96 + 48 * step, 96, 144), intArrayOf(Color.GREEN, 480, 336 + 48 * step, 144)) })
        rule.onNodeWithText("暂停分析").performClick()
        waitFor(2) { false }
        assertFalse(shown("重新播放"))
        rule.onNodeWithText("继续分析").performClick()
        waitFor { shown("重新播放") }
        rule.onNodeWithText("分析结束").assertExists()
        rule.onNodeWithText("person 1　car 1").assertExists()
        // TrackOverlay tags the two targets in the first two colours of its palette.
        val shot = rule.activity.screenshot()
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        assertTrue(pixels.contains(0xFF62A3FF.toInt()) && pixels.contains(0xFF40D8BD.toInt()))
        // 当前目标 and 本次轨迹: the two figures kept their ids and were confirmed once each.
        rule.onAllNodesWithText("2").assertCountEquals(2)
        rule.onNodeWithText("重新开始").performClick()
        assertFalse(shown("重新播放"))
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("选择照片").assertExists()
    }

    @Test
    fun unreadableVideoShowsItsErrorAndRetry() {
        openVideo(Uri.parse("file:///sdcard/Movies/broken.mp4"))
        waitFor { shown("重试") }
        rule.onNodeWithText("无法读取视频时长，请选择手机支持的 MP4 视频").assertExists()
        rule.onNodeWithText("无法开始分析").assertExists()
    }

    @Test
    fun dimmingKeepsTrackingAwakeUntilTapped() {
        val still = picture(960, 960, intArrayOf(Color.RED, 96, 96, 144))
        openVideo(video("long", 20_000) { still })
        waitFor { shown("实时分析") }
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithText("黑屏计时 · 保持识别").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(0.02f, window.attributes.screenBrightness)
        assertFalse(shown("暂停分析"))
        waitFor(5) { false }
        rule.onNodeWithContentDescription("点按恢复画面", substring = true).performClick()
        rule.waitForIdle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
        // Frames went on arriving while the screen was dark.
        assertFalse(shown("00:00 / 00:20 · 视频分析不播放声音"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("选择照片").assertExists()
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun cameraAsksForPermissionThenBindsAndLooksForTheOtherLens() {
        rule.activity.viewModel.importDetector()
        rule.onNodeWithText("实时跟踪").performScrollTo().performClick()
        rule.onNodeWithText("需要相机权限").assertExists()
        rule.onNodeWithText("系统设置").performClick()
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .apply { listOf(0x23, 0x21, 0x22).forEach { addOutputSize(it, Size(640, 480)) } }.build())
        }
        shadowOf(appContext.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        shadowOf(appContext).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("允许相机").performClick()
        waitFor(3) { false }
        rule.onNodeWithText("切换镜头").assertExists()
        assertFalse(shown("无法开始分析"))
        rule.onNodeWithText("切换镜头").performClick()
        waitFor { shown("当前设备没有前置摄像头") }
        rule.onNodeWithText("当前设备没有前置摄像头").assertExists()
    }
}
