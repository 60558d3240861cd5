package com.ralrazo.aiwriter

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Background polling, notification taps and share into the app. */
@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun newLabelShown() = compose.onAllNodesWithText("新生成").fetchSemanticsNodes().isNotEmpty()

    /** Waits, letting work that resumes on Main run, until [done]. */
    private fun waitIdled(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Test
    fun aFinishedGenerationIsPolledNotifiedAndItsNotificationOpensTheArticle() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitUntil(10_000) { server.server.users().isNotEmpty() && server.server.requestsTo("profiles/system").isNotEmpty() }
        val result = runBlocking {
            AppRepository.submitGenerateArticle(
                server.server.systemProfileId(), "秋日随笔", "", listOf(server.server.systemEssayId()), "", 1, 1,
                emptyList(), 0, 0, null,
            )
        }
        assertTrue(result is NetworkResult.Success)
        // insertTask asked Android to start the polling service; run it as Android would.
        val start = shadowOf(app).nextStartedService
        assertEquals(PollingService::class.java.name, start.component?.className)
        server.server.completeAllTasks()
        Robolectric.buildService(PollingService::class.java, start).create().startCommand(0, 1)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ready = { shadowOf(nm).allNotifications.firstOrNull { it.extras.getCharSequence("android.text")?.contains("《秋日随笔》已生成") == true } }
        compose.waitUntil(10_000) { ready() != null }
        // The app starts on 工作台: its row says 新生成 and the tab has the red dot.
        waitIdled { TaskPollingManager.hasNewGeneration && newLabelShown() }
        assertEquals(0, runBlocking { PendingTaskRepository.countIncompleteTasks() })
        // The notification's tap reaches the running (singleTop) MainActivity; it opens the article.
        val tap = shadowOf(ready()!!.contentIntent).savedIntent
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        compose.waitForText(server.server.articles().single().content.lineSequence().first { it.isNotBlank() }.take(12), substring = true)
        // That counts as opening it: back on 工作台 the row is no longer new and the red dot is gone.
        Espresso.pressBack()
        compose.waitForText("秋日随笔")
        waitIdled { !TaskPollingManager.hasNewGeneration && !newLabelShown() }
    }

    @Test
    fun sharedTextOpensTheWorkbenchImportDialog() {
        compose.waitForText("工作台")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "落叶之美。秋风起，落叶满地，行人匆匆。")
        Robolectric.buildActivity(ShareReceiverActivity::class.java, share).create()
        compose.waitForText("导入文章")
        compose.waitForText("秋风起，落叶满地", substring = true)
    }
}
