/*
 * Compose UI tests for a style profile's generated articles and for the articles generated from
 * one essay, driving MainActivity against the stub server in StubServerRule. The data is seeded on
 * the server with postAsUser and checked afterwards through profiles(), articles() and essays(),
 * so each test checks both what the screen shows and what reached the server. The screens are
 * reached through their Chinese labels and long-press menus.
 */
package com.ralrazo.aiwriter.generatedarticle

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.styleprofile.createProfile
import com.ralrazo.aiwriter.styleprofile.postAsUser
import com.ralrazo.aiwriter.waitForTextOutsideFields
import com.ralrazo.aiwriter.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class GeneratedArticleListTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The stub is the outer rule, so it starts before the activity launches and is stopped only
     * after the activity is gone.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** The profile's articles are listed; rename (empty refused) and delete all versions. */
    @Test
    fun listRenameDelete() {
        compose.createProfile("秋日", "写景")
        // single fails the test unless exactly one profile has this name, and its id goes into the
        // JSON bodies below.
        val profileId = stub.server.profiles().single { it.name == "秋日" }.id
        // The article is imported directly on the server, so the list has content without running
        // a generation.
        stub.server.postAsUser("generate/import", """{"profile_id":$profileId,"title":"落叶","content":"秋风起，落叶满地。"}""")

        compose.onNodeWithText("秋日").performTouchInput { longClick() }
        compose.onNodeWithText("查看生成文章").performClick()
        compose.waitForText("落叶")

        compose.onNodeWithText("落叶").performTouchInput { longClick() }
        compose.onNodeWithText("修改标题").performClick()
        // A title of one space leaves "确定" disabled, so a blank title counts as empty;
        // hasClickAction picks the button rather than other nodes with that text.
        compose.onNodeWithText("标题").performTextReplacement(" ")
        compose.onNode(hasText("确定") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("标题").performTextReplacement("霜降")
        compose.onNodeWithText("确定").performClick()
        compose.waitForTextOutsideFields("霜降")
        // The server check confirms the rename was sent, not only shown.
        assertEquals("霜降", stub.server.articles().single().title)

        compose.onNodeWithText("霜降").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        // The first "删除" is the menu item; this one is the confirmation button, picked out by its
        // click action.
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitForText("暂无生成文章")
        assertEquals(0, stub.server.articles().size)
    }

    /** By essay: an article still being written when its essay's list was shown is announced once that list, opened again, finds it done. */
    @Test
    fun essayListAnnouncesAnArticleFinishedSinceItWasShown() {
        // Permission is granted on the shadow application so the finished-article notification can
        // be posted.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.createProfile("秋日", "写景")
        val profileId = stub.server.profiles().single { it.name == "秋日" }.id
        stub.server.postAsUser("articles/", """{"profile_id":$profileId,"title":"落叶","content":"落叶。风从远方来，带着山野的气息。","is_save":1}""")
        // completeAllTasks runs before essays() is read, so the saved essay is found by title.
        stub.server.completeAllTasks()
        val essayId = stub.server.essays().single { it.title == "落叶" }.id
        // A generation from the essay starts here and stays unfinished until the second
        // completeAllTasks.
        stub.server.postAsUser("generate/", """{"profile_id":$profileId,"draft_title":"山居","article_ids":[$essayId]}""")

        compose.onNodeWithText("秋日").performClick()
        compose.waitForText("落叶")
        compose.onNodeWithText("落叶").performClick()
        // "山居" is shown while still being written, which is the state the app remembers before
        // going back to "范文列表".
        compose.waitForText("山居")
        Espresso.pressBack()
        compose.waitForText("范文列表")
        stub.server.completeAllTasks()
        compose.onNodeWithText("落叶").performClick()
        val nm = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each try idles the paused main looper so posted work runs, then looks for a notification
        // whose text contains "《山居》已生成", for up to 10 s.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(nm).allNotifications.any { it.extras.getCharSequence("android.text")?.contains("《山居》已生成") == true } }
    }
}
