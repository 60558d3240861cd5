package com.ralrazo.aiwriter

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The program's start (README): the backend stand-in on 127.0.0.1, the app pointed at it through
 * ApiConfig's custom URL, MainActivity under Robolectric with the real AIwriterApp. Writes what the
 * screen shows to target/start/screen.png and screen.txt. Not a test (surefire skips the name);
 * `-Dstart.accept=true` taps 同意 and waits for the main screen; `-Dstart.hold=N` keeps the
 * stand-in up N more seconds.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    private val server = StubServerRule(agreementAccepted = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun start() {
        println("backend stand-in: ${server.server.baseUrl()}")
        compose.waitForIdle()
        if (System.getProperty("start.accept") == "true") {
            compose.onNodeWithText("同意").performClick()
            compose.waitForText("工作台")
            Thread.sleep(1500)
            compose.waitForIdle()
        }
        val out = File("target/start").apply { mkdirs() }
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { collectTexts(it) }
        File(out, "screen.txt").writeText(texts.joinToString("\n"))
        File(out, "screen.png").outputStream().use { capture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen texts:\n" + texts.joinToString("\n"))
        println("screenshot: ${File(out, "screen.png").absolutePath}")
        Thread.sleep(1000L * (System.getProperty("start.hold")?.toLongOrNull() ?: 0))
    }

    private fun collectTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { collectTexts(it) }

    /** The activity window, with a showing dialog's window drawn over it where it stands. */
    private fun capture(): Bitmap {
        val screen = copy(compose.activity.window)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val window = dialog.window!!
            val pos = IntArray(2).also { window.decorView.getLocationOnScreen(it) }
            val x = if (pos[0] > 0) pos[0] else (screen.width - window.decorView.width) / 2
            val y = if (pos[1] > 0) pos[1] else (screen.height - window.decorView.height) / 2
            Canvas(screen).apply {
                drawARGB(96, 0, 0, 0)
                drawBitmap(copy(window), x.toFloat(), y.toFloat(), null)
            }
        }
        return screen
    }

    private fun copy(window: Window): Bitmap {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper())) }
        shadowOf(Looper.getMainLooper()).idle()
        return bitmap
    }
}
