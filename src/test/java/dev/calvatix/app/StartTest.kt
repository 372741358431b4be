package dev.calvatix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val process = FreshProcess()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherShowsTheTabsWithTheirContent() {
        rule.onNodeWithText("选择照片").assertExists()
        rule.onNodeWithText("模型").performClick()
        rule.onNodeWithText("导入 ONNX 模型").assertExists()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("浏览器登录").assertExists()
        rule.onNodeWithText("识别").performClick()
        rule.onNodeWithText("拍照识别").assertExists()
    }

    @Test
    fun handWrittenIdsPointAtTheirResources() {
        val resources = rule.activity.resources
        assertEquals("ic_launcher", resources.getResourceEntryName(R.drawable.ic_launcher))
        assertEquals("AppTheme", resources.getResourceEntryName(R.style.AppTheme))
        assertEquals("file_paths", resources.getResourceEntryName(R.xml.file_paths))
    }
}
