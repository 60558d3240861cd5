package com.ralrazo.aiwriter.user

import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.util.AgreementLinks
import com.ralrazo.aiwriter.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J30, J36 (J29, J31-J35 pending): the 我 tab and its sub-screens, from MainActivity against the stand-in. */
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
