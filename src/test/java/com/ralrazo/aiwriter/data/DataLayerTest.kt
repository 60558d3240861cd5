/*
 * Tests for the data layer, run under Robolectric: two tests drive PendingTaskRepository on the
 * Room database from AppDatabase.getInstance, and one checks how MaterialRepository reads a
 * success reply that has no data. Each task test calls init before any other repository call and
 * removes the rows it made before it ends. The network test starts a local HTTP server on a free
 * port and points ApiConfig at it.
 */
package com.ralrazo.aiwriter.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.ApiConfig
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The Room database opens with the hand-kept *_Impl schema and a pending task goes through the states the poller reads. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    @Test
    fun pendingTaskRoundTrip() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The same call pair opens every task test, so the repository is bound to this context's
        // database before any query runs.
        PendingTaskRepository.init(AppDatabase.getInstance(ctx), ctx)
        PendingTaskRepository.insertTask(taskType = 1, targetId = "42", articleTitle = "标题", estWords = 600)
        // Expecting exactly 1 here only holds if the table is empty when the test starts.
        assertEquals(1, PendingTaskRepository.countIncompleteTasks())
        val task = PendingTaskRepository.getUnfinishedTasks().single()
        // Comparing pairs checks both fields in one assertion, here (1, "42").
        assertEquals(1 to "42", task.taskType to task.targetId)
        // What TaskPollingManager.pollOnce does on done == 1: completed and unread lights the red dot.
        PendingTaskRepository.markTaskCompleted(task.taskId)
        assertEquals(0, PendingTaskRepository.countIncompleteTasks())
        assertEquals(listOf("42"), PendingTaskRepository.getUnreadGenerationTargetIds())
        PendingTaskRepository.markAllGenerationTasksAsTouched()
        // Task "42" is now both completed and touched, so this delete removes it and
        // getAllTargetIds comes back empty.
        PendingTaskRepository.deleteCompletedTouched()
        assertEquals(emptyList<String>(), PendingTaskRepository.getAllTargetIds())
    }

    @Test
    fun markingOneTaskTypeSeenLeavesTheOthersUnread() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        PendingTaskRepository.init(AppDatabase.getInstance(ctx), ctx)
        // Article 43's generation is done and unread; then a title task for the same article starts.
        PendingTaskRepository.markTaskCompleted(PendingTaskRepository.insertTask(taskType = 1, targetId = "43").toInt())
        PendingTaskRepository.insertTask(taskType = 3, targetId = "43")
        try {
            // Touching target "43" for type 3 must leave the completed, unread type 1 row alone.
            PendingTaskRepository.markAsTouched("43", 3)
            assertEquals(listOf("43"), PendingTaskRepository.getUnreadGenerationTargetIds())
        } finally {
            // In finally, so both rows for "43" are removed even when the assertion fails.
            PendingTaskRepository.deleteByTargetId("43")
        }
    }

    @Test
    fun successWithoutDataIsNoNetworkError() = runBlocking {
        // A backend that answers code 0 with "data": null, here for the material list.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = """{"code":0,"message":"success","data":null}""".toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The declared length equals body.size, and use closes the stream after the write,
            // which ends the exchange.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            ApiConfig.init(ApplicationProvider.getApplicationContext())
            ApiConfig.setCustomUrl("http://127.0.0.1:${server.address.port}/api/v1/")
            assertEquals(NetworkResult.Success(emptyList<Material>()), MaterialRepository.fetchMaterials())
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            server.stop(0)
        }
    }
}
