package com.ralrazo.aiwriter

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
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

/** J4 background polling, J5 notification taps and J6 share into the app. */
@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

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
        compose.waitUntil(10_000) { TaskPollingManager.hasNewGeneration }
        assertEquals(0, runBlocking { PendingTaskRepository.countIncompleteTasks() })
        // J5: the notification's tap starts MainActivity with the article id; it opens the article.
        val tap = shadowOf(ready()!!.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            val body = server.server.articles().single().content.lineSequence().first { it.isNotBlank() }.take(12)
            compose.waitForText(body, substring = true)
        }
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
