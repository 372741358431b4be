package dev.calvatix.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @get:Rule(order = 0) val process = FreshProcess()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val viewModel get() = rule.activity.viewModel

    @Test
    fun importFormCopiesValidatesListsAndSelects() {
        rule.onNodeWithText("模型").performClick()
        rule.onNodeWithText("选择 ONNX 文件").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(resourceUri("models/detector.onnx")))
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("色块检测")
        rule.onNodeWithText("人员").performScrollTo().performClick()
        rule.onNodeWithText("导入模型").performScrollTo().performClick()
        viewModel.await()
        assertEquals("模型已导入，2 个类别，可以开始拍照识别", viewModel.message)
        assertEquals(0, viewModel.tab)
        val model = viewModel.selected!!
        assertEquals(listOf("色块检测", "person", "person,car"), listOf(model.name, model.category, model.labels.joinToString(",")))
        assertEquals(listOf(File(model.localPath)), modelFiles)
        assertEquals(listOf(model), ModelStore(appContext).read())
    }

    @Test
    fun importRejectsWhatTheCodeChecks() {
        val detector = resourceUri("models/detector.onnx")
        viewModel.importModel(detector, " ", "", "yolov8", 640, "general")
        assertEquals("请为模型填写名称", viewModel.await().error)
        viewModel.importModel(detector, "色块", "", "yolov8", 650, "general")
        assertEquals("输入尺寸需为 32 的倍数，范围 32–2048", viewModel.await().error)
        viewModel.importModel(pngUri(picture(8, 8)), "照片", "a", "yolov8", 640, "general")
        assertTrue(viewModel.await().error != null)
        viewModel.importModel(resourceUri("models/detector-unnamed.onnx"), "无名", "", "yolov8", 640, "general")
        assertEquals("模型没有类别元数据，请填写与训练顺序一致的标签，以逗号分隔", viewModel.await().error)
        assertEquals(emptyList<File>(), modelFiles)
        assertEquals(emptyList<ModelInfo>(), viewModel.models)
    }

    @Test
    fun selectionSurvivesRestartAndDeleteMovesIt() {
        viewModel.importDetector("第一个").importDetector("第二个")
        val (first, second) = viewModel.models
        viewModel.selectModel(first)
        assertEquals("已选择 第一个", viewModel.message)
        assertEquals(first.id, MainViewModel(appContext).selectedId)
        viewModel.selectModel(second)
        viewModel.deleteModel(second)
        assertEquals("已从手机移除 第二个", viewModel.await().message)
        assertFalse(File(second.localPath).exists())
        assertEquals(listOf(File(first.localPath)), modelFiles)
        assertEquals(first.id, viewModel.selectedId)
        assertEquals(listOf(first), MainViewModel(appContext).models)
    }
}
