package com.ralrazo.aiwriter.user

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** J29-J36: the 我 tab and its sub-screens, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class UserTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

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

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun j29_profileShowsMemberInfoAndChangesNickname() {
        openMe()
        tap(TokenManager.name.ifBlank { "未设置昵称" })
        field("昵称").performTextReplacement("小明")
        tap("确定")
        compose.waitForText("小明")
        assertEquals("小明", stub.users().first().name)
    }

    @Test
    fun j29_phoneLoginWithTheSentCodeLogsIn() {
        openMe()
        tap("手机号登录")
        field("手机号").performTextInput("13800000001")
        tap("获取验证码")
        compose.waitForText("验证码已发送（联调）", substring = true)
        field("验证码").performTextInput("000000".takeIf { it != stub.lastSmsCode("13800000001") } ?: "111111")
        tap("确认")
        waitUntil { stub.requestsTo("auth/login/phone").isNotEmpty() && ShadowToast.getTextOfLatestToast() != null }
        assertTrue(TokenManager.phone.isEmpty())
        field("验证码").performTextReplacement(stub.lastSmsCode("13800000001"))
        tap("确认")
        compose.waitForText("13800000001")
        assertEquals("13800000001", TokenManager.phone)
    }
}
