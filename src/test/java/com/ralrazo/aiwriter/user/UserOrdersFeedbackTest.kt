/*
 * Runs three classes of 我-tab tests against the local test server: creating and re-paying an order
 * and sending feedback; an admin refunding a paid order; and an admin replying to several senders
 * at once. Each class sets up its own server and Compose rule, chained so the server outlives the
 * activity. The admin tests set the server's one user to type -1 after the first screen appears
 * and before opening 我, so the page and its admin entries load for an admin. Their waitUntil runs
 * the main looper for up to 200 ms on each poll before its check.
 */
package com.ralrazo.aiwriter.user

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.ThemeModeState
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.styleprofile.postAsUser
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Orders and upgrade (the billing stand-in answers unpaid) and feedback, from the 我 tab. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp") // the whole 我 page fits
@OptIn(ExperimentalTestApi::class)
class UserOrdersFeedbackTest {
    private val server = StubServerRule()
    // Effects resume on the test scheduler (main thread), not on OkHttp's thread, as on a device.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    // ViewModels resume on the main looper, which only a compose lookup idles.
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); check() }

    /**
     * Goes back through the top bar's 返回 button.
     */
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun upgradeCreatesAnOrderThatPayingLeavesUnpaid() {
        compose.openMe()
        compose.tap("升级会员")
        compose.waitForText("季度")
        compose.tap("立即升级")
        // The payment screen answers as if the user cancelled, so the app shows 已取消支付 and the
        // order is left as created.
        waitUntil { lastToast() == "已取消支付" }
        // Pay status 1 is what the server gives a new order and lists as 待支付.
        assertEquals(1, stub.orders().single().payStatus)
        back()
        compose.tap("我的订单")
        compose.waitForText("待支付")
        // Clears toasts, else lastToast would already read 已取消支付 from the first attempt and the
        // wait below would pass at once.
        ShadowToast.reset()
        compose.tap("去支付")
        waitUntil { lastToast() == "已取消支付" }
        // Only the continue-pay route, member/orders/{no}/pay, has /pay in its path; creating the
        // order went to member/orders, so one match shows 去支付 reached the server once.
        assertEquals(1, stub.requestsTo("/pay").size)
    }

    @Test
    fun feedbackRefusesEmptyThenSendsAndLists() {
        compose.openMe()
        compose.tap("意见反馈")
        compose.waitForText("欢迎提出意见")
        // Sending is disabled while the text is empty.
        compose.onNode(hasText("发送") and hasClickAction()).assertIsNotEnabled()
        // The only editable node on the page is the feedback input.
        compose.onNode(hasSetTextAction()).performTextInput("希望增加导出")
        compose.tap("发送")
        waitUntil { lastToast() == "感谢反馈，我们将尽快回复" }
        compose.waitForText("希望增加导出")
        // Exactly one feedback entry is stored, with the typed text.
        assertEquals("希望增加导出", stub.feedback().single().content)
    }
}

/** Refund, in a process of its own: a third activity start in one JVM does not always idle under Robolectric. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
@OptIn(ExperimentalTestApi::class)
class OrderRefundTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); check() }

    @Test
    fun adminRefundsAPaidOrderFromAllOrders() {
        // Waiting for the first screen lets the app register its device account, so the server
        // then holds exactly one user.
        compose.waitForText("工作台")
        val user = stub.users().single()
        user.type = -1 // 管理员: only an admin may refund, from the list of all orders
        // Plan 2 is the 季度 plan at 79.90 in the server's table, the amount the refund toast must
        // show; channel 0 is one of the two the server accepts.
        stub.postAsUser("member/orders", """{"package_id":2,"pay_channel":0}""")
        // Set straight on the server's record: its refund routes refuse any order whose pay status
        // is not 2.
        val order = stub.orders().single().apply { payStatus = 2 } // paid here: the billing stand-in never pays
        compose.onNode(hasText("我") and hasClickAction()).performClick()
        // The page shows 系统用户 only once the member type fetched for this process is -1.
        waitUntil { compose.onAllNodesWithText("系统用户").fetchSemanticsNodes().isNotEmpty() }
        compose.tap("我的订单")
        compose.waitForText("已支付")
        compose.tap("退款")
        compose.waitForText("是否要将订单号为\"${order.orderNo}\"的订单退款？")
        compose.tap("确认退款")
        waitUntil { lastToast() == "退款成功（¥79.90）" }
        // The refund must go through the admin route, once; the user route
        // member/orders/{no}/refund does not contain this path.
        assertEquals(1, stub.requestsTo("admin/orders/${order.orderNo}/refund").size)
    }
}

/** Admin reply, in a process of its own: the 我 tab fetches the member type only once per process. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
@OptIn(ExperimentalTestApi::class)
class FeedbackAdminReplyTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); check() }

    @Test
    fun adminReplyReachesEveryTickedUser() {
        compose.waitForText("工作台")
        // Type -1 lets this account's feedback list hold every user's messages and lets its reply
        // name a recipient.
        stub.users().single().type = -1 // 管理员
        val senders = listOf("device-b", "device-c").map { did ->
            stub.postAsUser("auth/register", """{"did":"$did"}""", null)
            val user = stub.users().single { it.did == did }
            // The sender's last token is the one issued just now at registration.
            stub.postAsUser("feedback/", """{"content":"来自 $did"}""", user.tokens.last())
            user.id
        }
        compose.onNode(hasText("我") and hasClickAction()).performClick()
        waitUntil { compose.onAllNodesWithText("系统用户").fetchSemanticsNodes().isNotEmpty() }
        compose.tap("意见反馈")
        // Waiting for the second sender's message means both are listed.
        compose.waitForText("来自 device-c")
        compose.onAllNodes(isToggleable())[0].performClick() // one message from each sender
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("已收到")
        compose.tap("发送")
        waitUntil { lastToast() == "回复已发送" }
        // Each reply POST stores one entry under the recipient's id, so the recipients must be
        // exactly the two senders; as a set, a second reply to one sender would still pass.
        assertEquals(senders.toSet(), stub.feedback().filter { it.content == "已收到" }.map { it.userId }.toSet())
    }
}
