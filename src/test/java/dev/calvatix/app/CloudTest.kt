/*
 * Drives MainViewModel and the Compose screen against StandIn through address checks, cloud
 * listing, verified downloads, browser sign-in, token refresh and sign-out. The FreshProcess rule
 * runs at order 0, ahead of the activity rule. Several tests build a second MainViewModel from
 * appContext to show that the session stored by SecureTokens carries over. await() is chained
 * after calls whose results arrive asynchronously.
 */
package dev.calvatix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @get:Rule(order = 0) val process = FreshProcess()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the view model of the current activity.
     */
    private val viewModel get() = rule.activity.viewModel
    /**
     * Re-read from preferences on every access, so it shows what is stored at that moment.
     */
    private val session get() = SecureTokens(appContext).read()

    @Test
    fun serverAddressIsCheckedSavedAndDropsTheSession() {
        viewModel.saveServer("http://models.example.com")
        // A plain-http public address is refused with an error.
        assertEquals("公网服务必须使用 HTTPS", viewModel.error)
        viewModel.useStandIn()
        assertEquals("服务器地址已保存", viewModel.message)
        viewModel.signIn()
        // A rejected address leaves both the stored address and the session untouched.
        viewModel.saveServer("http://192.168.example.com")
        assertEquals(StandIn.url, viewModel.serverUrl)
        assertTrue(viewModel.loggedIn)
        // An accepted change drops the trailing slash and ends the session, leaving SecureTokens
        // empty.
        viewModel.saveServer("https://models.example.com/")
        assertEquals("https://models.example.com", viewModel.serverUrl)
        assertFalse(viewModel.loggedIn)
        assertNull(session)
    }

    @Test
    fun cloudListShowsPublicModelsAndMineAfterSignIn() {
        viewModel.useStandIn()
        rule.onNodeWithText("模型").performClick()
        rule.onNodeWithText("我的模型").performScrollTo().performClick()
        // Without sign-in, asking for the private list gives an error.
        assertEquals("请先在「我的」中登录账户", viewModel.await().error)
        rule.onNodeWithText("公开模型").performScrollTo().performClick()
        viewModel.await()
        rule.onNodeWithText("红色为人员").assertExists()
        rule.onNodeWithText("人员 · 6 KB").assertExists()
        assertEquals(listOf("色块", "损坏"), viewModel.remoteModels.map { it.name })
        viewModel.signIn().fetchCloud("mine")
        assertEquals(listOf("私有色块"), viewModel.await().remoteModels.map { it.name })
    }

    @Test
    fun downloadIsVerifiedStoredSelectedAndReplacesTheOlderCopy() {
        viewModel.useStandIn().fetchCloud("public")
        // Destructured in list order: the good model first, then the one whose file will fail the
        // check.
        val (blocks, broken) = viewModel.await().remoteModels
        viewModel.download(blocks)
        assertEquals("色块 已下载并验证，可离线使用", viewModel.await().message)
        val first = viewModel.selected!!
        assertEquals(listOf("blocks", "person,car"), listOf(first.id, first.labels.joinToString(",")))
        // The hex SHA-256 of the stored file must equal the listed checksum.
        val digest = MessageDigest.getInstance("SHA-256").digest(File(first.localPath).readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(blocks.sha256, digest)
        viewModel.download(blocks)
        // Downloading again leaves a single file on disk under a new path, so the older copy is
        // gone.
        assertEquals(listOf(File(viewModel.await().selected!!.localPath)), modelFiles)
        assertNotEquals(first.localPath, viewModel.selected!!.localPath)
        viewModel.download(broken)
        assertEquals("模型文件校验失败，请重试下载", viewModel.await().error)
        // The failed download leaves neither a file nor a model entry behind.
        assertEquals(1, modelFiles.size)
        assertEquals(listOf("blocks"), viewModel.models.map { it.id })
    }

    @Test
    fun browserSignInShowsTheCodeAndCompletes() {
        viewModel.useStandIn()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("浏览器登录").performScrollTo().performClick()
        // The code arrives asynchronously, so the test advances until it is set before inspecting
        // the browser intent.
        advanceUntil { viewModel.loginCode != null }
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(viewModel.loginUrl, browser.dataString)
        rule.onNodeWithText("验证码 ${viewModel.loginCode}").assertExists()
        rule.onNodeWithText("取消登录").performScrollTo().performClick()
        assertNull(viewModel.loginCode)
        viewModel.signIn("grace@example.com")
        rule.waitForIdle()
        rule.onNodeWithText("grace@example.com").assertExists()
        assertEquals("登录成功", viewModel.message)
        // A new view model reads the same email back, which shows the sign-in was stored.
        assertEquals("grace@example.com", MainViewModel(appContext).email)
    }

    @Test
    fun expiredOrRefusedTokensAreRefreshedOnceAndAFailedRefreshSignsOut() {
        viewModel.useStandIn().signIn()
        val signedIn = session!!
        // expiresAt 0 makes the access token count as expired, so the fetch first refreshes and
        // still succeeds.
        SecureTokens(appContext).write(JSONObject(signedIn.toString()).put("expiresAt", 0))
        val expired = MainViewModel(appContext)
        expired.fetchCloud("mine")
        assertEquals(listOf("私有色块"), expired.await().remoteModels.map { it.name })
        val refreshed = session!!
        assertNotEquals(signedIn.getString("refreshToken"), refreshed.getString("refreshToken"))
        // A refused access token that has not expired also causes one refresh, which rotates the
        // refresh token again.
        SecureTokens(appContext).write(JSONObject(refreshed.toString()).put("accessToken", "revoked"))
        val refused = MainViewModel(appContext)
        refused.fetchCloud("mine")
        assertEquals(1, refused.await().remoteModels.size)
        assertNotEquals(refreshed.getString("refreshToken"), session!!.getString("refreshToken"))
        // With both tokens unusable, the refresh fails with 401 and the session is dropped.
        SecureTokens(appContext).write(JSONObject(session.toString()).put("accessToken", "revoked").put("refreshToken", "spent"))
        val failed = MainViewModel(appContext)
        failed.fetchCloud("mine")
        assertEquals("刷新凭证无效（401）", failed.await().error)
        assertFalse(failed.loggedIn)
        assertNull(session)
    }

    @Test
    fun signOutClearsLocallyFirstAndRevokes() {
        viewModel.useStandIn().signIn().fetchCloud("mine")
        val refresh = viewModel.await().let { session!!.getString("refreshToken") }
        viewModel.logout()
        assertEquals("已退出登录", viewModel.await().message)
        assertEquals(listOf(false, true), listOf(viewModel.loggedIn, viewModel.remoteModels.isEmpty()))
        assertNull(session)
        assertEquals(401, StandIn.post("/api/v1/auth/refresh", """{"refreshToken": "$refresh"}"""))
        viewModel.signIn()
        // With auth_base changed, sign-out still reports success and clears the session.
        appContext.getSharedPreferences("settings", 0).edit().putString("auth_base", "http://127.0.0.1:9").commit()
        viewModel.logout()
        assertEquals(listOf("已退出登录", null), listOf(viewModel.await().message, session))
    }
}
