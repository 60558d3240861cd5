package com.ralrazo.aiwriter

import android.content.Context
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralrazo.aiwriter.util.UserDataCleaner
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowToast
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
        // The app's repositories and its Room instance outlive a test in the same JVM, while each
        // test's server is new and reuses its ids: they are emptied as on a change of user.
        runBlocking { UserDataCleaner.clearUserBusinessData(context) }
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

/** Waits until [text] is shown and no text field holds it (an edit dialog's field shows it before the list does). */
fun ComposeTestRule.waitForTextOutsideFields(text: String) {
    waitUntil(10_000) {
        onAllNodes(hasText(text) and hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() &&
            onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Waits for [text], then taps the clickable node that shows it. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onNode(hasText(text) and hasClickAction()).performClick()
}

/** Opens the 我 tab once the start-up sign-in has made the device user (临时用户). */
fun ComposeTestRule.openMe() {
    waitForText("工作台")
    onNode(hasText("我") and hasClickAction()).performClick()
    waitForText("临时用户")
}

/** The latest toast's text (ToastHelper shows it in a custom view). */
fun lastToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
