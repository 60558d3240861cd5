package com.ralrazo.aiwriter

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import stubserver.StubServer

/**
 * Starts the backend stand-in on 127.0.0.1 and points the app at it through its own setting
 * (ApiConfig's custom URL), before MainActivity starts: put it outside the compose rule with
 * RuleChain.outerRule(server).around(compose).
 */
class StubServerRule(private val agreementAccepted: Boolean = true) : ExternalResource() {
    val server = StubServer()

    override fun before() {
        server.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("api_config", Context.MODE_PRIVATE).edit()
            .putString("custom_base_url", server.baseUrl()).commit()
        if (agreementAccepted) {
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("agreement_accepted", true).commit()
        }
    }

    override fun after() {
        server.stop()
    }
}

/** Waits (real time: the app's network runs on IO threads) until [text] is shown. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}
