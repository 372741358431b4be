package dev.calvatix.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the launcher does (MainActivity) on the JVM, clicks through its tabs and
 * saves a screenshot of each under target/screenshots: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @get:Rule(order = 0) val process = FreshProcess()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        listOf("识别", "模型", "我的").forEachIndexed { index, tab ->
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
            val shot = rule.activity.screenshot()
            val out = File(System.getProperty("app.shots", "target/screenshots"), "tab-$index.png")
            out.parentFile.mkdirs()
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("tab $tab: ${out.absolutePath}")
        }
    }
}
