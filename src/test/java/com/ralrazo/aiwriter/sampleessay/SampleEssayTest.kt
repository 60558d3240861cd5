package com.ralrazo.aiwriter.sampleessay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.PollingService
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.styleprofile.createProfile
import com.ralrazo.aiwriter.styleprofile.postAsUser
import com.ralrazo.aiwriter.waitForText
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SampleEssayTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** 范文库 tab → new profile → tap it → its essays screen; [essays] are posted first as the user's own. */
    private fun openProfile(vararg essays: String) {
        // The user has allowed notifications, so submitting asks nothing more.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.createProfile("秋日", "写景")
        compose.waitUntil(10_000) { stub.server.profiles().any { it.name == "秋日" } }
        val pid = stub.server.profiles().single { it.name == "秋日" }.id
        for (t in essays) stub.server.postAsUser("articles/", """{"profile_id":$pid,"title":"$t","content":"$t。风从远方来，带着山野的气息。","is_save":1}""")
        stub.server.completeAllTasks()
        compose.onNodeWithText("秋日").performClick()
        compose.waitForText("范文列表")
        essays.forEach { compose.waitForText(it) }
    }

    private fun openAddDialog() {
        // The top bar's + (after back). The list is laid out before the top bar, so its rows come first.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("范文列表"))).onLast().performClick()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("新增范文"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Answers the app's OpenDocument request with [file], as the system picker would. */
    private fun pickFile(file: File) {
        // By request code: the launcher re-registers on recomposition, and Robolectric's
        // receiveResult(intent) answers the first matching (stale) request.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    /** Android runs the PollingService the app asked for (Robolectric only records the request). */
    private fun runRequestedPolling() {
        val app = shadowOf(compose.activity.application)
        compose.waitUntil(10_000) { compose.waitForIdle(); app.peekNextStartedService() != null || ShadowToast.getLatestToast() != null }
        ShadowToast.getLatestToast()?.let { throw AssertionError("toast: " + ((it.view as? TextView)?.text ?: ShadowToast.getTextOfLatestToast())) }
        val requested = app.nextStartedService
        assertEquals(PollingService::class.java.name, requested.component?.className)
        polling = Robolectric.buildService(PollingService::class.java, requested).create().startCommand(0, 1)
    }

    // Robolectric never stops a started service: its polling loop would run on into the next test.
    private var polling: ServiceController<PollingService>? = null

    @After
    fun stopPolling() {
        polling?.destroy()
    }

    private fun tempFile(name: String) = File(compose.activity.cacheDir, name)

    /** A typed essay: created on the stand-in, shown extracting, then done once polled; a tap opens its articles. */
    @Test
    fun addTypedEssayThenExtractionFinishes() {
        openProfile()
        openAddDialog()
        compose.onNodeWithText("确定").assertIsNotEnabled() // no content: refused by the dialog
        compose.onNodeWithText("文章标题（选填）").performTextInput("秋天的雨")
        compose.onNodeWithText("范文内容（必填）").performTextInput("秋天的雨是一把钥匙。它带着清凉和温柔，打开了秋天的大门。")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("文风提取中...")
        assertEquals(0, stub.server.essays().single { it.title == "秋天的雨" }.done)
        stub.server.completeAllTasks()
        runRequestedPolling()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("文风提取中...")).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(hasText("秋天的雨")).onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("范文列表")).fetchSemanticsNodes().isEmpty() }
    }

    private fun docx(name: String, text: String) = tempFile(name).also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("word/document.xml"))
            z.write("<w:document><w:body><w:p><w:r><w:t>$text</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            z.closeEntry()
        }
    }

    private fun pdf(name: String, text: String) = tempFile(name).also { f ->
        PDFBoxResourceLoader.init(compose.activity)
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(50f, 700f); cs.showText(text); cs.endText()
            }
            doc.save(f)
        }
    }

    /** Essays from files: a txt, a docx and a pdf fill title and content from the file; each is created on the stand-in. */
    @Test
    fun addEssaysFromFiles() {
        openProfile()
        val files = listOf(
            tempFile("雨巷.txt").apply { writeText("撑着油纸伞，独自彷徨在悠长的雨巷。") },
            docx("春.docx", "盼望着，东风来了，春天的脚步近了。"),
            pdf("Sea.pdf", "The sea was calm and the sky was blue.")
        )
        for (f in files) {
            addFromFile(f)
            // The dialog closes once the VM's 300 ms minimum spinner is over (Robolectric's clock moves only when told).
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); compose.onAllNodes(hasText("新增范文")).fetchSemanticsNodes().isEmpty() }
        }
        listOf("雨巷", "春", "Sea").forEach { compose.waitForText(it) } // the list's rows, the dialog being closed
        assertTrue(stub.server.essays().single { it.title == "春" }.content.contains("东风来了"))
        assertTrue(stub.server.essays().single { it.title == "Sea" }.content.contains("sea was calm"))
    }

    /** Adds an essay from [f] through the add dialog's file picker, expecting [title]; returns the content the stand-in got. */
    private fun addFromFile(f: File, title: String = f.name.substringBeforeLast(".")): String {
        openAddDialog()
        compose.onAllNodesWithContentDescription("选择文件")[0].performClick()
        pickFile(f)
        // The name shows as parsing starts; the title is filled once it is done.
        compose.waitUntil(10_000) { listOf("已选择: ${f.name}", title).all { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } || ShadowToast.getLatestToast() != null }
        ShadowToast.getLatestToast()?.let { throw AssertionError("toast: " + ((it.view as? TextView)?.text ?: ShadowToast.getTextOfLatestToast())) }
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); stub.server.essays().any { it.title == title } }
        return stub.server.essays().single { it.title == title }.content
    }

    /** A docx essay: Word stores & and < escaped; the essay gets the characters, not the escapes. */
    @Test
    fun docxEssayKeepsAmpersandAndLessThan() {
        openProfile()
        assertEquals("Tom & Jerry <3", addFromFile(docx("Tom.docx", "Tom &amp; Jerry &lt;3")))
    }

    /** A pdf essay: a short numeric line just above a figure's gap, mid-page, is body text, not a page number. */
    @Test
    fun pdfEssayKeepsTheNumberLineAboveAFigure() {
        openProfile()
        val rows = listOf(
            100f to "The Old Gate",
            120f to "Our grandfather was born by the old city gate in the spring of",
            140f to "the year that changed everything for the family, which was",
            160f to "1937",
            // a figure fills 160..300
            300f to "The photograph above shows the gate where he grew up as a boy.",
            320f to "It still stands today, though the street around it has changed.",
            340f to "We walked there in the rain and talked about the years gone by.",
        )
        val f = tempFile("Gate.pdf")
        PDFBoxResourceLoader.init(compose.activity)
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { cs ->
                // PDF's y grows upward from the page's bottom; the rows above are measured from its top.
                for ((y, text) in rows) { cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(72f, page.mediaBox.height - y); cs.showText(text); cs.endText() }
            }
            doc.save(f)
        }
        addFromFile(f).let { assertTrue(it, it.contains("1937")) }
    }

    /** An essay from a file named past the title's 80 characters is added, its title cut to 80. */
    @Test
    fun addEssayFromFileWithLongName() {
        openProfile()
        addFromFile(tempFile("a".repeat(90) + ".txt").apply { writeText("撑着油纸伞，独自彷徨在悠长的雨巷。") }, "a".repeat(80))
    }

    /** A failed essay offers 重新提取: POST re-extract and a new type-0 task, polled to done. */
    @Test
    fun reExtractFailedEssay() {
        stub.server.failNextTask()
        openProfile("落叶")
        compose.waitForText("文风提取失败")
        compose.onNodeWithText("落叶").performTouchInput { longClick() }
        compose.onNodeWithText("重新提取").performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("re-extract").isNotEmpty() }
        stub.server.completeAllTasks()
        runRequestedPolling()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("文风提取失败") or hasText("文风提取中...")).fetchSemanticsNodes().isEmpty() }
    }

    /** An essay from a link: the link bar's 获取 loads the link in the hidden WebView (its script can't run under Robolectric). */
    @Test
    fun urlImportLoadsThePageInTheHiddenWebView() {
        openProfile()
        openAddDialog()
        compose.onNodeWithContentDescription("通过链接导入").performClick()
        compose.onNodeWithText("网页链接").performTextInput("https://example.com/autumn")
        compose.onNodeWithText("获取").performClick()
        compose.waitForIdle()
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        assertEquals("https://example.com/autumn", shadowOf(find(compose.activity.window.decorView)).lastLoadedUrl)
    }

    /** View content shows the text (查看文风 is for an admin only); delete asks first, then DELETE articles/{id}. */
    @Test
    fun essayMenu() {
        openProfile("落叶")
        compose.onNodeWithText("落叶").performTouchInput { longClick() }
        compose.onNodeWithText("查看文风").assertDoesNotExist()
        compose.onNodeWithText("查看范文").performClick()
        compose.waitForText("风从远方来", substring = true)
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick() // the dialog's close button

        compose.onNodeWithText("落叶").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定要删除范文「落叶」吗？").assertExists()
        compose.onAllNodes(hasText("删除") and hasClickAction()).onFirst().performClick()
        compose.waitUntil(10_000) { stub.server.essays().none { it.title == "落叶" } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("落叶")).fetchSemanticsNodes().isEmpty() }
    }

    /** An admin's menu has 查看文风, which shows the essay's extracted style. */
    @Test
    fun adminViewsStyle() {
        compose.waitForText("工作台")
        stub.server.users().single().type = -1
        compose.onNode(hasText("我") and hasClickAction()).performClick()
        compose.waitForText("系统用户") // the 我 tab has read member/info
        openProfile("落叶")
        compose.onNodeWithText("落叶").performTouchInput { longClick() }
        compose.onNodeWithText("查看文风").performClick()
        compose.waitForText(stub.server.essays().single { it.title == "落叶" }.rule.lines().first(), substring = true)
    }

    /** Three essays at most (the 4th is refused with its toast), one uploaded material, POST generate/. */
    @Test
    fun generateFromSelectedEssaysWithMaterial() {
        openProfile("甲", "乙", "丙", "丁")
        val boxes = compose.onAllNodes(isToggleable())
        for (i in 0..3) boxes[i].performClick()
        compose.waitForIdle()
        assertEquals("最多只能选择3篇范文", (ShadowToast.getLatestToast().view as TextView).text.toString())
        boxes[3].assertIsOff()
        compose.onNodeWithText("生成文章（参照3篇）").performClick()
        compose.onNodeWithText("文章标题（可选）").performTextInput("山居")
        compose.onNodeWithText("高级选项").performScrollTo().performClick()
        compose.onNodeWithContentDescription("选择公共资料").performScrollTo().performClick()
        compose.waitForText("资料夹")
        compose.onNodeWithContentDescription("上传素材").performClick()
        pickFile(tempFile("山.txt").apply { writeText("山中多雾，清晨的松林湿漉漉的。") })
        compose.waitForText("山")
        compose.onAllNodes(isToggleable()).onLast().performClick()
        compose.onNodeWithText("全选").performClick() // the picker's confirm button
        compose.waitForText("共1篇")
        compose.onNodeWithText("智能生成").performClick()
        compose.waitUntil(10_000) { stub.server.articles().isNotEmpty() }
        val article = stub.server.articles().single()
        // The list shows the newest first (丁 丙 乙 甲): the first three boxes were taken, 甲 was refused.
        val ids = stub.server.essays().filter { it.title in listOf("乙", "丙", "丁") }.map { it.id }.sorted()
        assertEquals(ids, article.refIds.sorted())
        assertEquals(listOf(stub.server.materials().single().id), article.materialIds)
        assertEquals("山居", article.draftTitle)
    }

    /** A row tap ticks a material; its long-press menu's 查看素材 shows the text, 删除素材 deletes it. */
    @Test
    fun materialMenu() {
        openProfile("甲")
        stub.server.postAsUser("materials/", """{"title":"山","content":"山中多雾，清晨的松林湿漉漉的。"}""")
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("生成文章（参照1篇）").performClick()
        compose.onNodeWithText("高级选项").performScrollTo().performClick()
        compose.onNodeWithContentDescription("选择公共资料").performScrollTo().performClick()
        compose.waitForText("山")
        // The row has no semantics of its own: merged, its title belongs to the list body's clickable Box, whose centre is below the row.
        fun row() = compose.onNodeWithText("山", useUnmergedTree = true)
        row().performClick()
        compose.onAllNodes(isToggleable()).onLast().assertIsOn()
        row().performTouchInput { longClick() }
        compose.onNodeWithText("查看素材").performClick()
        compose.waitForText("山中多雾", substring = true)
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick() // the view dialog's close
        row().performTouchInput { longClick() }
        compose.onNodeWithText("删除素材").performClick()
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { stub.server.materials().isEmpty() }
        compose.waitForText("暂无资料，点击右上角 + 上传")
    }

    /** Past the free quota, generate/ answers 403 and the quota dialog's 升级会员 opens the upgrade screen. */
    @Test
    fun generateRefusedWhenQuotaExhausted() {
        openProfile("甲")
        stub.server.users()[0].usedChars = 60_000
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("生成文章（参照1篇）").performClick()
        compose.onNodeWithText("文章标题（可选）").performTextInput("山居")
        compose.onNodeWithText("智能生成").performClick()
        compose.waitForText("生成额度已用完")
        compose.onNodeWithText("升级会员").performClick()
        compose.waitForText("更多生成额度")
        assertTrue(stub.server.articles().isEmpty())
    }
}
