/*
 * Runs MainActivity against the local test server and walks the notice flow in one test, in this
 * order: a notice added on the server is found when the activity comes back to the foreground,
 * opening it from the 我 page marks it read, and the same account then publishes a new notice
 * through the form. Each step waits on the UI, a toast or app state before the next, since the
 * requests behind it finish off the test thread.
 */
package com.ralrazo.aiwriter.user

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.SystemNoticePollingManager
import com.ralrazo.aiwriter.lastToast
import com.ralrazo.aiwriter.tap
import com.ralrazo.aiwriter.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** A new notice shows the 我 red dot and an unread row; opening it shows it and marks it read; an admin publishes one. */
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalTestApi::class)
class NoticeTest {
    private val server = StubServerRule()
    /**
     * With a StandardTestDispatcher, coroutines started from composition are queued on a test
     * scheduler instead of running at once, so the test waits on results rather than reading them
     * right after a click.
     */
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The server rule is outer, so the server is up before the activity launches and is stopped
     * only after it is torn down.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    @Test
    fun newNoticeIsUnreadOpensAndIsMarkedReadAndAdminPublishes() {
        compose.waitForText("工作台")
        // A notice from addNotice has no target user and expires thirty days ahead, so the server
        // shows it to every user.
        val notice = stub.addNotice("版本更新", "新增导出功能")
        // Type -1 is what the server's admin check needs for publishing, and the server names it
        // 系统用户, the text waited for below.
        stub.users().single().type = -1
        // The notice arrives while the app is in the background; coming back checks notices/new.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The server's notices/new gives has_new 1 while any unexpired notice past last_id is
        // visible to this user.
        compose.waitUntil(10_000) { SystemNoticePollingManager.hasNewNotice }
        compose.onNode(hasText("我") and hasClickAction()).performClick()
        compose.waitForText("系统用户")
        compose.tap("系统消息")
        // The ● prefix marks an unread row; once read, the same title shows without it.
        compose.tap("● 版本更新")
        compose.waitForText("新增导出功能")
        compose.tap("确定")
        // Exactly this one id must be stored as read, not merely some id.
        compose.waitUntil(10_000) { AppRepository.getReadNoticeIds() == setOf(notice.id) }
        compose.onNodeWithText("● 版本更新").assertDoesNotExist()
        assertFalse(SystemNoticePollingManager.hasNewNotice)

        compose.tap("发布")
        compose.onNodeWithText("标题").performTextInput("停机维护")
        compose.onNodeWithText("内容").performTextInput("今晚维护")
        // The server compares the expiry as text against now, with the space turned into T, so a
        // 2099 date keeps the notice visible.
        compose.onNodeWithText("过期时间 yyyy-MM-dd HH:mm:ss").performTextInput("2099-01-01 00:00:00")
        // More than one clickable node reads 发布; the last one is the form's submit button.
        compose.onAllNodes(hasText("发布") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { lastToast() == "消息已创建" }
        compose.waitForText("● 停机维护") // listed at once, unread
        // requestsTo matches any path holding notices, so the GET polls count too; only a POST
        // whose body carries this title is counted, and it must be exactly one.
        assertEquals(1, stub.requestsTo("notices").count { it.method == "POST" && it.body.contains("\"title\":\"停机维护\"") })
    }
}
