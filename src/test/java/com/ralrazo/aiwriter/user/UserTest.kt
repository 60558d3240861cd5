/*
 * Runs MainActivity against the local test server on the 我 tab and its sub-screens: logging out,
 * cancelling a phone-bound account with an SMS code, and opening the agreement links from 关于. Each
 * test starts from a fresh activity through the chained rules and checks both what the UI shows
 * and what the server recorded or holds. Here waitUntil only polls its check, without running the
 * main looper as the other user tests do.
 */
package com.ralrazo.aiwriter.user

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.util.AgreementLinks
import com.ralrazo.aiwriter.lastToast
import com.ralrazo.aiwriter.openMe
import com.ralrazo.aiwriter.tap
import com.ralrazo.aiwriter.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 我 tab and its sub-screens, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp") // the whole 我 page fits
@OptIn(ExperimentalTestApi::class)
class UserTest {
    private val server = StubServerRule()
    // Effects resume on the test scheduler (main thread), not on OkHttp's thread, as on a device.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    /**
     * Polls for up to 10 s; it does not run the main looper itself.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { check() }

    @Test
    fun logoutSignsBackInAsTheDevice() {
        compose.openMe()
        compose.tap("账号设置")
        compose.tap("退出登录")
        compose.tap("确定")
        waitUntil { lastToast() == "已退出登录" }
        // Logout must reach the server exactly once.
        assertEquals(1, stub.requestsTo("auth/logout").size)
        // After the logout the app signs in again by device id: some login request must carry this
        // device's did.
        assertTrue(stub.requestsTo("auth/login").any { it.body.contains("\"did\":\"${TokenManager.deviceId}\"") })
        assertTrue(TokenManager.isLoggedIn())
    }

    @Test
    @Config(qualifiers = "w320dp-h700dp") // at 400dp wide (h700dp or h1000dp) this dialog never lets Compose get idle, as UserLoginTest found
    fun cancelAccountNeedsTheSmsCodeThenSignsOut() {
        compose.waitForText("工作台")
        val tel = "13800000002"
        // The server asks for an SMS code on cancel-account only when the user has a phone, so one
        // is set there.
        stub.users().single().tel = tel // a phone-bound account, as after a phone login
        // Keeps both current tokens and adds the phone, so the app also sees a phone-bound
        // account.
        TokenManager.saveAuth(TokenManager.accessToken, TokenManager.refreshToken, tel)
        compose.openMe()
        compose.tap("账号设置")
        compose.tap("注销账户")
        compose.tap("获取验证码")
        compose.waitForText("验证码已发送（联调）", substring = true)
        // A code sure to be wrong: 000000, unless that happens to be the issued code, in which
        // case 111111.
        compose.onNode(hasSetTextAction()).performTextInput("000000".takeIf { it != stub.lastSmsCode(tel) } ?: "111111")
        compose.tap("确定")
        // For cancel-account the server's wrong-code text is 验证码错误, not the login route's; it
        // keeps the issued code after a failure, so the retry below can use it.
        waitUntil { lastToast() == "验证码错误" }
        compose.onNode(hasSetTextAction()).performTextReplacement(stub.lastSmsCode(tel))
        compose.tap("确定")
        waitUntil { lastToast() == "账户已注销" }
        // Cancelling deletes the account and its data on the server, leaving no users there.
        assertTrue(stub.users().isEmpty())
        assertFalse(TokenManager.isLoggedIn())
        // With the account gone, the page shows no bound phone.
        compose.waitForText("未绑定手机号")
    }

    @Test
    fun aboutListsAndOpensTheAgreementLinks() {
        compose.openMe()
        compose.tap("关于")
        listOf("版本 1.0", "用户协议", "付费服务协议", "开源许可").forEach { compose.waitForText(it) }
        compose.tap("隐私政策")
        // Robolectric records the intent the activity tried to start instead of opening it.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The tapped row must open the privacy policy's own link with a view intent.
        assertEquals(AgreementLinks.PRIVACY_POLICY, intent.dataString)
    }
}
