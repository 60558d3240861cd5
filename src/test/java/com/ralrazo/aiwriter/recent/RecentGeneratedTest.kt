/*
 * Compose UI tests for the "工作台" tab: its list of generated articles with filters, paging, search
 * and pull-to-refresh, free writing, import from text and file, the item menu, recently browsed
 * articles and the essay picker. Articles are seeded on the stub server as the app's signed-in
 * user, and the tests read the server's request log through recentQueries and generatePosts to
 * check what the UI sent. Robolectric keeps the main looper paused, so several waits idle it
 * inside waitUntil to let work resumed on Main go on. The helpers find the scrolling list and the
 * unlabelled filter button by their semantics.
 */
package com.ralrazo.aiwriter.recent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.lastToast
import com.ralrazo.aiwriter.styleprofile.createProfile
import com.ralrazo.aiwriter.styleprofile.postAsUser
import com.ralrazo.aiwriter.waitForTextOutsideFields
import com.ralrazo.aiwriter.waitForText
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RecentGeneratedTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Tests that start here see the empty state "暂无生成文章", so they begin with no articles listed.
     */
    private fun openWorkbench() {
        compose.waitForText("工作台")
        compose.onNodeWithText("工作台").performClick()
        compose.waitForText("暂无生成文章")
    }

    /** Articles the user made elsewhere, there before the tab is first opened. */
    private fun openWorkbenchWith(vararg titles: String) {
        compose.waitForText("工作台")
        // Imports are posted only once some stub user holds a token; postAsUser is then called
        // once per title.
        compose.waitUntil(10_000) { stub.server.users().any { it.tokens.isNotEmpty() } }
        titles.forEach { importAsUser(it) }
        compose.onNodeWithText("工作台").performClick()
        compose.waitForText("暂无生成文章")
        // The tab still shows "暂无生成文章" although the articles exist on the server; a swipe down on
        // that state refreshes, and the wait on the last title shows they arrived.
        list("暂无生成文章").performTouchInput { swipeDown() }
        compose.waitForText(titles.last())
    }

    /** The workbench's scrolling list (or empty state) showing [text]; a pull on it refreshes. */
    private fun list(text: String) = compose.onNode(
        SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyDescendant(hasText(text))
    )

    private fun importAsUser(title: String) {
        // Every import goes to the stub's system profile, and the title is placed into the JSON as
        // it is, so titles must not need JSON escaping.
        stub.server.postAsUser("generate/import", """{"profile_id":${stub.server.systemProfileId()},"title":"$title","content":"$title。秋风起，落叶满地，行人匆匆。"}""")
    }

    /** The funnel button beside "导入文章" (it has no label of its own). */
    private fun openFilterMenu() {
        // filterToOne fails unless exactly one clickable sibling is left once "生成文章" and "显示全部文章"
        // are excluded.
        compose.onNodeWithContentDescription("导入文章").onSiblings()
            .filterToOne(hasClickAction() and !hasContentDescription("生成文章") and !hasText("显示全部文章")).performClick()
    }

    /**
     * The paths keep their query strings; the tests search them for "offset=", "free=" and
     * "search=".
     */
    private fun recentQueries() = stub.server.requestsTo("generate/recent").map { it.path }

    /**
     * Trailing slashes are trimmed first, so "generate/" counts, while "generate/import" and
     * "generate/title/recommend" do not.
     */
    private fun generatePosts() = stub.server.requests().filter { it.method == "POST" && it.path.trimEnd('/').endsWith("generate") }

    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Filters reach the stand-in, the list pages on scroll, search narrows it. */
    @Test
    fun listFiltersPagingAndSearch() {
        // Array(21) gives "文章0" to "文章20"; the last import, "文章20", is the one waited for at the
        // top of the list.
        openWorkbenchWith(*Array(21) { "文章$it" })

        // Paged before any filter: a filter's refresh, when it lands, takes the list back to its top.
        list("文章20").performScrollToIndex(19)
        // Index 19 is the twentieth row; compose and the looper are stepped 100 ms at a time until
        // a request with "offset=20" is logged, meaning a second page was asked for.
        compose.waitUntil(20_000) { compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); recentQueries().any { "offset=20" in it } }
        // Index 20, the twenty-first row, exists only after the second page lands, so the scroll
        // is retried until it works.
        compose.waitUntil(10_000) { runCatching { list("文章1").performScrollToIndex(20) }.isSuccess }
        compose.waitForText("文章0")

        openFilterMenu()
        // With "自定义风格" the stub still lists the imports, and the query carries "free=1".
        compose.onNodeWithText("自定义风格").performClick()
        compose.waitForText("文章20")
        // waitForIdle inside the loop lets the filter's refresh be sent before the log is read
        // again.
        compose.waitUntil(10_000) { compose.waitForIdle(); recentQueries().any { "free=1" in it } }

        openFilterMenu()
        compose.onNodeWithText("范文库风格").performClick()
        // With "范文库风格" nothing is listed, and the query carries "free=0".
        compose.waitForText("暂无生成文章")
        assertTrue(recentQueries().any { "free=0" in it })

        openFilterMenu()
        compose.onNodeWithText("搜索文章").performClick()
        // Once the search is opened, the search field is the only node that takes text input; the
        // IME action submits it.
        compose.onNode(hasSetTextAction()).performTextInput("文章7")
        compose.onNode(hasSetTextAction()).performImeAction()
        // The search field and the one row found.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("文章7")).fetchSemanticsNodes().size == 2 }
        // This wait checks that the list narrowed, not only that "文章7" showed up.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("文章8")).fetchSemanticsNodes().isEmpty() }
        assertTrue(recentQueries().any { "search=" in it })
    }

    /** A pull cut short by a filter's refresh leaves pull-to-refresh working; a later pull lists a new article. */
    @Test
    fun pullCutShortByAFilterStillRefreshes() {
        openWorkbenchWith("落叶")
        // The stand-in answers nothing while the test holds it, so the pull is still running when the filter refreshes.
        synchronized(stub.server) {
            // The pull and the filter tap both happen while the lock is held, so the pull's
            // request is still pending when the filter refreshes.
            list("落叶").performTouchInput { swipeDown() }
            openFilterMenu()
            compose.onNodeWithText("自定义风格").performClick()
        }
        // Imported after the lock is released, so only a later pull can list it.
        importAsUser("霜降")
        // Each try pulls again; "霜降" appearing shows that a pull still refreshes after the one
        // that was cut short.
        compose.waitUntil(10_000) {
            list("落叶").performTouchInput { swipeDown() }
            compose.onAllNodes(hasText("霜降")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Free writing refuses an empty form, then POSTs generate/ and lists the new article. */
    @Test
    fun freeWritingCreatesAnArticle() {
        openWorkbench()
        // The user allows notifications when the app asks on submit.
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithContentDescription("生成文章").performClick()
        compose.waitForText("智能生成")
        // The form is empty at this tap; after waitForIdle, no generate POST having been logged
        // shows the tap was refused.
        compose.onNodeWithText("智能生成").performClick()
        compose.waitForIdle()
        assertTrue(generatePosts().isEmpty())

        compose.onNodeWithText("主题标题", substring = true).performTextInput("初雪")
        compose.onNodeWithText("智能生成").performClick()
        // The form must close first, or the "初雪" found below could be the title field rather than
        // the listed article.
        waitGone("智能生成")
        compose.waitForText("初雪")
        // single() also asserts that exactly one generate POST was sent.
        assertTrue(generatePosts().single().body.contains("初雪"))
        assertEquals("初雪", stub.server.articles().single().draftTitle)
    }

    /** Importing pasted text and a .txt file each create an imported article. */
    @Test
    fun importTextAndFile() {
        openWorkbench()
        compose.onNodeWithContentDescription("导入文章").performClick()
        // Empty content brings up "请输入文章内容"; the final count of two import requests shows this tap
        // sent none.
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("请输入文章内容")

        compose.onNodeWithText("文章内容（必填）").performTextInput("江南春色，草长莺飞。")
        compose.onNodeWithText("标题").performTextInput("江南")
        compose.onNodeWithText("确定").performClick()
        // The dialog must close first, so the "江南" found is the listed article.
        waitGone("文章内容（必填）")
        compose.waitForText("江南")

        // The file is written to the cache dir, and Uri.fromFile gives the file URI passed back
        // from the picker below.
        val file = File(compose.activity.cacheDir, "山行.txt").apply { writeText("远上寒山石径斜，白云深处有人家。") }
        compose.onNodeWithContentDescription("导入文章").performClick()
        // The file button stays disabled until the first import's 300 ms minimum spinner is over (Robolectric's clock moves only when told).
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasContentDescription("选择文件") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("选择文件").performClick()
        val shadow = shadowOf(compose.activity)
        // The picker the app launched is taken from the shadow and answered with RESULT_OK and the
        // file URI, as if the user had chosen it.
        val picker = shadow.nextStartedActivityForResult
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The file's text showing in the dialog means it was read before "确定" is tapped.
        compose.waitForText("远上寒山石径斜", substring = true)
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("山行")

        assertEquals(2, stub.server.requestsTo("generate/import").size)
        // Both articles are marked isImported == 1, one from text and one from the file.
        assertEquals(setOf("江南", "山行"), stub.server.articles().filter { it.isImported == 1 }.map { it.title }.toSet())
    }

    /** Title suggestion (recommend, polled, adopted), rename and delete from the item menu. */
    @Test
    fun itemMenuTitleRenameDelete() {
        openWorkbenchWith("落叶")

        // Long-press the card on its category line (the title line holds the small title badge).
        compose.onNodeWithText("类别", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("标题智能推荐").performClick()
        // The recommend request is logged, and its task stays pending until completeAllTasks.
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/title/recommend").isNotEmpty() }
        stub.server.completeAllTasks()
        // Pulls repeat until the card shows the badge with content description "标题智能推荐", meaning
        // the suggestion is ready.
        compose.waitUntil(15_000) {
            list("落叶").performTouchInput { swipeDown() }
            compose.onAllNodes(hasContentDescription("标题智能推荐")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("标题智能推荐").performClick()
        compose.onNodeWithText("确定").performClick()
        // Confirming the suggestion sends generate/title/done.
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/title/done").isNotEmpty() }
        // The adopted title is read from the stub, so the test does not depend on what the stub
        // suggests.
        val adopted = stub.server.articles().single().title
        // The suggestion dialog, with its "放弃" button, must close before the new title is looked
        // for.
        waitGone("放弃")
        compose.waitForText(adopted)
        // Nothing is pending after adopting: a new suggestion is sent without the overwrite question.
        compose.onNodeWithText("类别", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("标题智能推荐").performClick()
        // The count reaches 2 with no dialog answered in between, which is what shows no question
        // was asked.
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/title/recommend").size == 2 }

        compose.onNodeWithText("类别", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("修改标题").performClick()
        compose.onNodeWithText("标题").performTextReplacement("霜降")
        compose.onNodeWithText("确定").performClick()
        compose.waitForTextOutsideFields("霜降")
        assertEquals("霜降", stub.server.articles().single().title)

        compose.onNodeWithText("类别", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        // The first "删除" was the menu item; this one is the confirmation button.
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitForText("暂无生成文章")
        assertEquals(0, stub.server.articles().size)
    }

    /** An article read for 3 s is listed under 最近浏览; tapping it there opens it again. */
    @Test
    fun recentlyBrowsedOpensTheArticle() {
        openWorkbenchWith("落叶")
        compose.onNodeWithText("落叶").performClick()
        compose.waitForText("行人匆匆", substring = true)
        // A real sleep of 3.1 s, just over the 3 s the test requires the article to be read.
        Thread.sleep(3_100)
        // Back is sent through the activity's dispatcher on the UI thread, as a system back would
        // be.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitGone("行人匆匆")
        openFilterMenu()
        compose.onNodeWithText("最近浏览...").performClick()
        // hasAnyAncestor(isDialog()) picks the entry in the "最近浏览" dialog, not the list row with
        // the same title.
        compose.onNode(hasText("落叶") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("行人匆匆", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The essay picker takes at most 3 essays; generate/ gets those 3. */
    @Test
    fun essayPickerTakesAtMostThree() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        compose.createProfile("四季", "写景")
        // The profile must reach the stub before its id is read.
        compose.waitUntil(10_000) { stub.server.profiles().any { it.name == "四季" } }
        val pid = stub.server.profiles().single { it.name == "四季" }.id
        val essays = listOf("春山", "夏雨", "秋叶", "冬雪")
        essays.forEach { stub.server.postAsUser("articles/", """{"profile_id":$pid,"title":"$it","content":"$it。风从远方来。","is_save":1}""") }
        // All four essays are finished here, so all can be picked.
        stub.server.completeAllTasks()
        compose.onNodeWithText("四季").performClick()
        compose.waitForText("冬雪")
        // Opening the profile and waiting for "冬雪" shows all four essays are listed before going
        // back.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("工作台").performClick()
        compose.onNodeWithContentDescription("生成文章").performClick()
        compose.onNodeWithContentDescription("随机选择文风").performClick()
        compose.onNodeWithText("四季").performClick()
        compose.waitForText("冬雪")
        // The fourth tap is refused; lastToast returns the toast it raised.
        essays.forEach { compose.onNodeWithText(it).performClick() }
        assertEquals("最多选择3篇范文", lastToast())
        compose.onNodeWithText("选定范文").performClick()
        compose.onNodeWithText("主题标题", substring = true).performTextInput("四时")
        compose.onNodeWithText("智能生成").performClick()
        compose.waitUntil(10_000) { generatePosts().isNotEmpty() }
        // Only three reference ids reach the stored article.
        assertEquals(3, stub.server.articles().single().refIds.size)
    }

    /** A profile's essays that exist only on the stand-in show when its row is expanded (the unfinished one left out); generate/ gets the picked ids. */
    @Test
    fun essayPickerLoadsEssaysFromTheServer() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        compose.waitForText("工作台")
        compose.waitUntil(10_000) { stub.server.users().any { it.tokens.isNotEmpty() } }
        // The profile is made only on the server, so the picker has to fetch it.
        stub.server.postAsUser("profiles/", """{"name":"四季","description":"写景"}""")
        val pid = stub.server.profiles().single { it.name == "四季" }.id
        listOf("春山", "夏雨", "秋叶").forEach {
            stub.server.postAsUser("articles/", """{"profile_id":$pid,"title":"$it","content":"$it。风从远方来。","is_save":1}""")
            // completeAllTasks after "夏雨" finishes "春山" and "夏雨"; "秋叶" is posted afterwards and
            // stays unfinished.
            if (it == "夏雨") stub.server.completeAllTasks()
        }
        compose.onNodeWithText("工作台").performClick()
        compose.onNodeWithContentDescription("生成文章").performClick()
        compose.onNodeWithContentDescription("随机选择文风").performClick()
        // The picker's fetches resume on Main: run the paused main looper on while waiting.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("四季")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("四季").performClick()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("夏雨")).fetchSemanticsNodes().isNotEmpty() }
        // The unfinished "秋叶" is left out of the picker.
        assertTrue(compose.onAllNodes(hasText("秋叶")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("春山").performClick()
        compose.onNodeWithText("夏雨").performClick()
        compose.onNodeWithText("选定范文").performClick()
        compose.onNodeWithText("主题标题", substring = true).performTextInput("四时")
        compose.onNodeWithText("智能生成").performClick()
        compose.waitUntil(10_000) { generatePosts().isNotEmpty() }
        val ids = stub.server.essays().filter { it.title in listOf("春山", "夏雨") }.map { it.id }.sorted()
        // Both lists are sorted, so only the set of ids is compared, not their order.
        assertEquals(ids, stub.server.articles().single().refIds.sorted())
    }
}
