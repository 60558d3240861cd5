package com.ralrazo.aiwriter.user

import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.util.AgreementLinks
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
import org.robolectric.shadows.ShadowToast

/** J30, J36: the 我 tab and its sub-screens, from MainActivity against the stand-in. */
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

    private fun openMe() {
        compose.waitForText("工作台")
        compose.onNode(hasText("我") and hasClickAction()).performClick()
        compose.waitForText("临时用户")
    }

    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { check() }

    /** ToastHelper shows a custom view; its text is the message. */
    private fun lastToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    @Test
    fun j30_logoutSignsBackInAsTheDevice() {
        openMe()
        tap("账号设置")
        tap("退出登录")
        tap("确定")
        waitUntil { lastToast() == "已退出登录" }
        assertEquals(1, stub.requestsTo("auth/logout").size)
        assertTrue(stub.requestsTo("auth/login").any { it.body.contains("\"did\":\"${TokenManager.deviceId}\"") })
        assertTrue(TokenManager.isLoggedIn())
    }

    @Test
    @Config(qualifiers = "w320dp-h700dp") // at 400dp wide (h700dp or h1000dp) this dialog never lets Compose get idle, as UserLoginTest found
    fun j30_cancelAccountNeedsTheSmsCodeThenSignsOut() {
        compose.waitForText("工作台")
        val tel = "13800000002"
        stub.users().single().tel = tel // a phone-bound account, as after J29's login
        TokenManager.saveAuth(TokenManager.accessToken, TokenManager.refreshToken, tel)
        openMe()
        tap("账号设置")
        tap("注销账户")
        tap("获取验证码")
        compose.waitForText("验证码已发送（联调）", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("000000".takeIf { it != stub.lastSmsCode(tel) } ?: "111111")
        tap("确定")
        waitUntil { lastToast() == "验证码错误" }
        compose.onNode(hasSetTextAction()).performTextReplacement(stub.lastSmsCode(tel))
        tap("确定")
        waitUntil { lastToast() == "账户已注销" }
        assertTrue(stub.users().isEmpty())
        assertFalse(TokenManager.isLoggedIn())
        compose.waitForText("未绑定手机号")
    }

    @Test
    fun j36_aboutListsAndOpensTheAgreementLinks() {
        openMe()
        tap("关于")
        listOf("用户协议", "付费服务协议", "开源许可").forEach { compose.waitForText(it) }
        tap("隐私政策")
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(AgreementLinks.PRIVACY_POLICY, intent.dataString)
    }
}
