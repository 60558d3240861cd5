/*
 * Checks on the default screen size that the nickname can be changed from the 我 page, and that a
 * phone login first refuses a wrong SMS code and then succeeds with the one the server issued.
 * Coroutines from composition are queued on a StandardTestDispatcher, and the local waitUntil runs
 * the Robolectric main looper on every poll before its check, so results posted to the main thread
 * get delivered while the test waits for a toast.
 */
package com.ralrazo.aiwriter.user

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.ThemeModeState
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.AgreementLinks
import com.ralrazo.aiwriter.util.SettingsManager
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

/** Login on the default screen: under UserTest's 1000dp one, the login dialog never lets Compose get idle. */
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalTestApi::class)
class UserLoginTest {
    private val server = StubServerRule()
    // As in UserTest: effects resume on the test scheduler (main thread), not on OkHttp's thread.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    // ViewModels resume on the main looper, which only a compose lookup idles.
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * A text field found by its label: hasSetTextAction keeps only the editable node, so the same
     * text shown elsewhere does not match.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun nicknameChangeAndPhoneLogin() {
        compose.openMe()
        // The profile row shows the current nickname, or 未设置昵称 while it is blank.
        compose.tap(TokenManager.name.ifBlank { "未设置昵称" })
        field("昵称").performTextReplacement("小明")
        compose.tap("确定")
        compose.waitForText("小明")
        // The server keeps users in the order they were created, so first() is the account this
        // app registered at start.
        assertEquals("小明", stub.users().first().name)
        compose.tap("手机号登录")
        field("手机号").performTextInput("13800000001")
        compose.tap("获取验证码")
        // Matched as a substring, since more text may surround it.
        compose.waitForText("验证码已发送（联调）", substring = true)
        // A code sure to be wrong: 000000, unless that happens to be the issued code, in which
        // case 111111.
        field("验证码").performTextInput("000000".takeIf { it != stub.lastSmsCode("13800000001") } ?: "111111")
        compose.tap("确认")
        // The server answers a mismatched code with 1003 and keeps the issued code, which it drops
        // only after a match, so it can still be read below.
        waitUntil { lastToast() == "验证码错误或已过期" }
        field("验证码").performTextReplacement(stub.lastSmsCode("13800000001"))
        compose.tap("确认")
        waitUntil { lastToast() == "登录成功" }
        compose.waitForText("13800000001")
        // After the phone login, the app must hold the phone number the server bound.
        assertEquals("13800000001", TokenManager.phone)
    }
}
