package com.ralrazo.aiwriter.articledetail

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.tap
import com.ralrazo.aiwriter.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ArticleDetailEditingTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Opens an article and pinches its paragraph apart into the inline editor. */
    private fun openEditor(text: String) {
        compose.openArticle(stub.server, "落叶", text)
        compose.pinchOpenEditor(text)
    }

    /** With an unsaved inline edit, system Back and the top bar's arrow ask first; 放弃 stays on the article. */
    @Test
    fun backWhileEditingAsksFirst() {
        openEditor("秋风起，落叶满地。")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("夜里下了霜。")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.tap("取消")
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0].performClick()
        compose.tap("放弃")
        compose.waitForText("秋风起，落叶满地。")
    }

    /** A sentence selected in the inline editor → its menu's 重新生成 → requirement → regenerate-text. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun rewriteSelectionFromEditorMenu() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        openEditor("秋风起，落叶满地。夜里霜降。")
        val editor = compose.onAllNodes(hasSetTextAction())[0]
        editor.performTextInputSelection(TextRange(0, 9))
        // A long press on the selection opens the menu (a real one draws the magnifier, which Robolectric can't).
        editor.performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("重新生成").performClick()
        compose.waitForText("智能生成")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("写得更生动")
        compose.onAllNodes(hasText("智能生成") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { stub.server.requestsTo("generate/paragraph/regenerate-text").any { it.body.contains("写得更生动") } }
    }
}
