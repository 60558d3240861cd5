package com.ralrazo.aiwriter.articledetail

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.ralrazo.aiwriter.tap
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.styleprofile.createProfile
import com.ralrazo.aiwriter.styleprofile.postAsUser
import com.ralrazo.aiwriter.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubserver.StubServer

/** Adds an article for a new profile on the stand-in ([import] or a finished generation) and opens it from the profile's article list. */
internal fun ComposeTestRule.openArticle(server: StubServer, title: String, content: String, import: Boolean = true): Int {
    createProfile("秋日", "写景")
    waitUntil(10_000) { server.profiles().any { it.name == "秋日" } }
    val profileId = server.profiles().single { it.name == "秋日" }.id
    if (import) {
        server.postAsUser("generate/import", """{"profile_id":$profileId,"title":"$title","content":"$content"}""")
    } else {
        server.postAsUser("generate/", """{"profile_id":$profileId,"draft_title":"$title","draft_content":"$content","reference_article_ids":[]}""")
        server.completeAllTasks()
    }
    val shown = server.articles().single().title
    waitUntil(10_000) {
        onNodeWithText("秋日").performTouchInput { longClick() }
        waitForIdle()
        onAllNodes(hasText("查看生成文章")).fetchSemanticsNodes().isNotEmpty()
    }
    onNodeWithText("查看生成文章").performClick()
    waitForText(shown)
    onNodeWithText(shown).performClick()
    return server.articles().single().id
}

/** Opens 落叶 and has its one paragraph rewritten, the stand-in's task finished; returns the article id. */
internal fun ComposeTestRule.openArticleWithFinishedRewrite(server: StubServer): Int {
    val id = openArticle(server, "落叶", "秋风起，落叶满地。")
    regenerateParagraph("秋风起，落叶满地。")
    waitUntil(10_000) { server.requestsTo("generate/paragraph/regenerate").isNotEmpty() }
    server.completeAllTasks()
    return id
}

/** Opens 落叶 and picks [item] from its 更多 menu; returns the article id. */
internal fun ComposeTestRule.openArticleMenuItem(server: StubServer, item: String): Int {
    val id = openArticle(server, "落叶", "秋风起，落叶满地。")
    waitForText("秋风起，落叶满地。")
    onNodeWithText("更多").performClick()
    onNodeWithText(item).performClick()
    return id
}

/** Waits for [text] while letting the main looper's clock run (the screen's own delays and polls). */
internal fun ComposeTestRule.waitForTextAdvancing(text: String, timeoutMs: Long = 20_000) {
    waitUntil(timeoutMs) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Pinches [paragraph] apart (two fingers, the lower one moving down): the inline editor opens. */
internal fun ComposeTestRule.pinchOpenEditor(paragraph: String) {
    waitForText(paragraph)
    onNodeWithText(paragraph).performTouchInput {
        down(0, Offset(centerX, 1f)); down(1, Offset(centerX, bottom - 1f))
        moveTo(1, Offset(centerX, bottom + 80f)); up(0); up(1)
    }
    waitForText("保存")
}

/** Double-taps [paragraph], gives the requirement 写得更生动 and taps 智能生成 (the rewrite request goes out). */
internal fun ComposeTestRule.regenerateParagraph(paragraph: String) {
    waitForText(paragraph)
    onNodeWithText(paragraph).performTouchInput { doubleClick() }
    waitForText("重新生成段落")
    onAllNodes(hasSetTextAction())[0].performTextInput("写得更生动")
    onAllNodes(hasText("智能生成") and hasClickAction()).onLast().performClick()
}

/** Lets the screen's clock run until it has made one more paragraph/pending check. */
internal fun ComposeTestRule.waitForNextPendingCheck(server: StubServer) {
    val checks = server.requestsTo("generate/paragraph/pending").size
    waitUntil(20_000) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        server.requestsTo("generate/paragraph/pending").size > checks
    }
}

@RunWith(AndroidJUnit4::class)
class ArticleDetailTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Opening an article shows its title and body, loaded from generate/{id}/detail. */
    @Test
    fun openShowsTitleAndBody() {
        compose.openArticle(stub.server, "落叶", "秋风起，落叶满地。\\n\\n夜里霜降。")
        compose.waitForText("夜里霜降。")
        compose.onNodeWithText("落叶", useUnmergedTree = true)
        val id = stub.server.articles().single().id
        assertTrue(stub.server.requestsTo("generate/$id/detail").isNotEmpty())
    }
}

@RunWith(AndroidJUnit4::class)
class ArticleDetailMenuTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Regenerate the whole article keeping the old version; the stand-in composes a new one. */
    @Test
    fun regenerateMakesNewVersion() {
        // The user has already allowed notifications (asked before every submit).
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val id = compose.openArticle(stub.server, "落叶", "秋风, 落叶", import = false)
        compose.waitForText("重新生成")
        compose.onAllNodes(hasText("重新生成") and hasClickAction())[0].performClick()
        compose.waitForText("保留旧版本")
        compose.onAllNodes(hasText("重新生成") and hasClickAction()).onLast().performClick()
        // Same references: POST generate/{id}/regenerate; changed ones: a new POST generate/.
        compose.waitUntil(10_000) {
            stub.server.requests().count { it.method == "POST" && (it.path.endsWith("generate/$id/regenerate") || it.path.endsWith("generate/")) } == 2
        }
        stub.server.completeAllTasks()
        assertTrue(stub.server.articles().any { it.id != id && it.done == 1 && it.content.isNotBlank() })
    }

    /** More-menu → delete this version → DELETE generate/{id} and the article is gone. */
    @Test
    fun moreMenuDeletesVersion() {
        compose.openArticleMenuItem(stub.server, "删除")
        compose.waitForText("确认删除")
        compose.onAllNodes(hasText("删除") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { stub.server.articles().isEmpty() }
    }

    /** More-menu → 导入范文库 into a new category: after the essay request fails, 确定 sends it to that category, no second one is made. */
    @Test
    fun importToEssayLibraryRetryKeepsTheNewCategory() {
        compose.openArticleMenuItem(stub.server, "导入范文库")
        compose.tap("确定")
        compose.waitForText("新增文风画像")
        compose.onNode(hasSetTextAction() and hasText("称号")).performTextInput("随笔")
        stub.server.successCodes()["createEssay"] = 5000 // the essay request is refused
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            stub.server.essays().any { it.title == "落叶" } && compose.onAllNodes(hasText("确定") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        stub.server.successCodes().remove("createEssay")
        compose.onAllNodes(hasText("确定") and isEnabled()).onLast().performClick()
        // The dialog closes once the app has handled the answer. A test that ends while the app still
        // changes state can leave the next test in this JVM waiting for Compose to idle (AppNotIdle).
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            stub.server.essays().count { it.title == "落叶" } == 2 && compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()
        }
        val made = stub.server.profiles().filter { it.name == "随笔" }
        assertEquals(1, made.size)
        assertTrue(stub.server.essays().filter { it.title == "落叶" }.all { it.profileId == made.single().id })
    }

    /** Share sends ACTION_SEND with a FileProvider Uri of the .txt export (a '/' in the title too). */
    @Test
    fun shareSendsFileUri() {
        compose.openArticle(stub.server, "秋/冬 交替", "秋风起，落叶满地。")
        compose.waitForText("秋风起，落叶满地。")
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val share = nodes.indices.filter { nodes[it].boundsInRoot.top < 300f }.maxBy { nodes[it].boundsInRoot.right }
        compose.onAllNodes(hasClickAction())[share].performClick()
        var chooser: Intent? = null
        compose.waitUntil(10_000) {
            shadowOf(compose.activity).nextStartedActivity?.let { chooser = it }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.ralrazo.aiwriter.fileprovider", uri.authority)
        val text = compose.activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(text.contains("秋风起，落叶满地。"))
    }
}

@RunWith(AndroidJUnit4::class)
class ArticleDetailParagraphTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** More-menu → 问题检测 → confirm: POST generate/{id}/diagnose and the report is shown. */
    @Test
    fun problemCheckShowsReport() {
        val id = compose.openArticleMenuItem(stub.server, "问题检测")
        compose.waitForText("确定对当前文章进行问题检测？")
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/$id/diagnose").isNotEmpty() }
        compose.waitForTextAdvancing("重新检测")
    }

    /** Double-tap a paragraph, give a requirement: the stand-in's rewrite is shown and confirmed into the body. */
    @Test
    fun regenerateParagraphConfirmed() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val id = compose.openArticleWithFinishedRewrite(stub.server)
        compose.waitForTextAdvancing("完成")
        compose.onNodeWithText("完成").performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/paragraph/done").isNotEmpty() }
        val body = stub.server.articles().single { it.id == id }.content.trim()
        compose.waitForTextAdvancing(body)
    }

    /** A rewrite whose paragraph was edited elsewhere meanwhile: after a refresh the preview still shows the rewrite, not the paragraph twice. */
    @Test
    fun rewriteOfParagraphEditedElsewhereStaysShown() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val id = compose.openArticleWithFinishedRewrite(stub.server)
        compose.waitForTextAdvancing("完成")
        val rewrite = stub.server.articles().single { it.id == id }.paragraph.newContent
        stub.server.articles().single { it.id == id }.content = "秋风起，落叶满山。"
        compose.onNodeWithText("秋风起，落叶满地。").performTouchInput { swipeDown(centerY, centerY + 600f) }
        compose.waitForTextAdvancing("秋风起，落叶满山。")
        compose.waitForTextAdvancing(rewrite)
    }

    /** In the full-screen rewrite dialog, a context longer than its starting box grows the box down to the input, showing the last paragraph. */
    @Test
    @Config(qualifiers = "h1400dp") // a wider qualifier stalls Robolectric on a dialog with a text field
    fun fullScreenRewriteGrowsTheContextBox() {
        val paragraphs = (1..13).map { "第${it}段，秋风起，落叶满地。" }
        compose.openArticle(stub.server, "落叶", paragraphs.joinToString("\\n\\n"))
        compose.waitForText(paragraphs[0])
        compose.onNodeWithText(paragraphs[0]).performTouchInput { doubleClick() }
        compose.tap("展开")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(paragraphs.last()) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Pinch a paragraph apart → inline editor; 保存 sends PUT generate/{id}/content and the body shows the edit. */
    @Test
    fun pinchEditSaves() {
        val id = compose.openArticle(stub.server, "落叶", "秋风起，落叶满地。\\n\\n夜里霜降。")
        compose.pinchOpenEditor("夜里霜降。")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("夜里下了霜。")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { stub.server.articles().single { it.id == id }.content.contains("夜里下了霜。") }
        compose.waitForTextAdvancing("夜里下了霜。")
    }

    /** After an inline edit, long-press → 历史版本 → 前一版 → 还原至此版本 → 恢复: the older text is PUT back and shown. */
    @Test
    fun historyRestoresOlderVersion() {
        val id = compose.openArticle(stub.server, "落叶", "秋风起，落叶满地。")
        compose.pinchOpenEditor("秋风起，落叶满地。")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("春雨绵绵。")
        compose.onNodeWithText("保存").performClick()
        // The editor stays open (保存 turns into a spinner) until the PUT returns.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("春雨绵绵。").performTouchInput { longClick() }
        compose.waitForText("历史版本")
        compose.onNodeWithText("历史版本").performClick()
        compose.waitForText("第 2 / 2 版")
        compose.onNodeWithText("前一版").performClick()
        // Long-press the card's margin, not the selectable text (its magnifier can't draw under Robolectric).
        compose.onNode(hasText("秋风起，落叶满地。") and hasClickAction()).performTouchInput { longClick(Offset(4f, 4f)) }
        compose.onNodeWithText("还原至此版本").performClick()
        compose.onNodeWithText("恢复").performClick()
        compose.waitUntil(10_000) { stub.server.articles().single { it.id == id }.content.contains("秋风起") }
        compose.waitForTextAdvancing("秋风起，落叶满地。")
    }
}

@RunWith(AndroidJUnit4::class)
class ArticleDetailVersionTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** An article regenerated with 保留旧版本 lists both versions; 第1版 brings the older text back. */
    @Test
    fun switchesToOlderVersion() {
        compose.createProfile("秋日", "写景")
        compose.waitUntil(10_000) { stub.server.profiles().any { it.name == "秋日" } }
        val pid = stub.server.profiles().single { it.name == "秋日" }.id
        stub.server.postAsUser("generate/import", """{"profile_id":$pid,"title":"落叶","content":"秋风起，落叶满地。"}""")
        val v1 = stub.server.articles().single().id
        stub.server.postAsUser("generate/$v1/regenerate", """{"draft_title":"落叶","draft_content":"霜降","keep_version":1}""")
        stub.server.completeAllTasks()
        compose.onNodeWithText("秋日").performTouchInput { longClick() }
        compose.tap("查看生成文章")
        compose.waitForText("落叶")
        compose.onAllNodes(hasText("落叶") and hasClickAction())[0].performClick()
        compose.tap("第1版")
        compose.waitForText("秋风起，落叶满地。")
        assertTrue(stub.server.requestsTo("generate/$v1/detail").isNotEmpty())
    }

    /** Pulling the body down reloads generate/{id}/detail, so an edit made elsewhere shows. */
    @Test
    fun pullRefreshShowsNewContent() {
        compose.openArticle(stub.server, "落叶", "秋风起，落叶满地。")
        compose.waitForText("秋风起，落叶满地。")
        stub.server.articles().single().content = "夜里霜降。"
        compose.onNodeWithText("秋风起，落叶满地。").performTouchInput { swipeDown(centerY, centerY + 600f) }
        compose.waitForText("夜里霜降。")
    }

    /** A failed paragraph rewrite is abandoned silently (discard); a later result's 重试 reopens the dialog and resubmits as a retry, whose failure leaves no stale result. */
    @Test
    fun failureDiscardedAndRetryResubmits() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        compose.openArticle(stub.server, "落叶", "秋风起，落叶满地。")
        stub.server.failNextTask()
        compose.regenerateParagraph("秋风起，落叶满地。")
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/paragraph/regenerate").isNotEmpty() }
        stub.server.completeAllTasks()
        compose.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            stub.server.requestsTo("generate/paragraph/discard").isNotEmpty()
        }
        stub.server.setAutoCompleteTasks(true)
        compose.regenerateParagraph("秋风起，落叶满地。")
        compose.waitForTextAdvancing("重试")
        compose.onNodeWithText("重试").performClick()
        stub.server.setAutoCompleteTasks(false)
        stub.server.failNextTask()
        compose.onAllNodes(hasText("智能生成") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/paragraph/regenerate").last().body.contains("\"try\":1") }
        compose.waitForNextPendingCheck(stub.server)
        stub.server.completeAllTasks()
        compose.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            compose.onAllNodes(hasText("完成")).fetchSemanticsNodes().isEmpty()
        }
    }

    /** 重试 whose task finishes after the screen's first check: the retry's text replaces the old result, and 完成 saves it. */
    @Test
    fun retryResultReplacesTheOldOne() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val id = compose.openArticleWithFinishedRewrite(stub.server)
        compose.waitForTextAdvancing("重试")
        val first = stub.server.articles().single { it.id == id }.paragraph.newContent
        compose.onNodeWithText("重试").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("写出寒意")
        compose.onAllNodes(hasText("智能生成") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/paragraph/regenerate").size == 2 }
        compose.waitForNextPendingCheck(stub.server)
        stub.server.completeAllTasks()
        val retried = stub.server.articles().single { it.id == id }.paragraph.newContent
        assertNotEquals(first, retried)
        compose.waitForTextAdvancing(retried)
        compose.onNodeWithText("完成").performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/paragraph/done").isNotEmpty() }
        assertEquals(retried, stub.server.articles().single { it.id == id }.content.trim())
        compose.waitForTextAdvancing(retried)
    }
}
