package com.ralrazo.aiwriter.styleprofile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.lastToast
import com.ralrazo.aiwriter.waitForText
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Creates a profile the way a user does: tab 范文库, + in the top bar, name and requirement, 确定. */
internal fun ComposeTestRule.createProfile(name: String, requirement: String) {
    waitForText("范文库")
    onNodeWithText("范文库").performClick()
    waitUntil(10_000) { onAllNodes(androidx.compose.ui.test.hasContentDescription("新增范文类别")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("新增范文类别").performClick()
    onNodeWithText("确定").assertIsNotEnabled() // the dialog's own check: no name, no save
    onNodeWithText("类别名称").performTextInput(name)
    onNodeWithText("写作要求").performTextInput(requirement)
    onNodeWithText("确定").performClick()
    waitUntil(10_000) { onAllNodes(hasText("写作要求")).fetchSemanticsNodes().isEmpty() } // dialog closed
    waitForText(name)
}

/** Posts [json] to the stand-in as the holder of [token]: by default the app's signed-in user (data the user made elsewhere); null posts unsigned. */
internal fun StubServer.postAsUser(path: String, json: String, token: String? = users().first { it.tokens.isNotEmpty() }.tokens.last()): String {
    val request = Request.Builder().url(baseUrl() + path).apply { if (token != null) header("Authorization", "Bearer $token") }
        .post(json.toRequestBody("application/json".toMediaType())).build()
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}

@RunWith(AndroidJUnit4::class)
class StyleProfileTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** The tab lists the stand-in's profiles; a pull refetches GET profiles/. */
    @Test
    fun listsProfilesAndPullRefreshes() {
        compose.createProfile("秋日", "写景")
        stub.server.postAsUser("profiles/", """{"name":"冬夜","description":"叙事"}""")
        compose.onNodeWithText("秋日").performTouchInput { swipeDown(centerY, centerY + 600f) }
        compose.waitForText("冬夜")
    }

    /** Create (empty name refused), edit, colour, delete: on the list and on the stand-in. */
    @Test
    fun createEditColourDelete() {
        compose.createProfile("秋日", "写景")
        assertEquals("写景", stub.server.profiles().single { it.name == "秋日" }.description)

        openMenu("秋日", "编辑")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("名称").performTextReplacement("春晨")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("春晨")
        assertTrue(stub.server.profiles().any { it.name == "春晨" })

        val before = stub.server.profiles().single { it.name == "春晨" }.color
        openMenu("春晨", "修改颜色")
        compose.onNodeWithText("修改颜色").performClick()
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        compose.waitUntil(10_000) { stub.server.profiles().single { it.name == "春晨" }.color != before }
        assertNotEquals(before, stub.server.profiles().single { it.name == "春晨" }.color)

        openMenu("春晨", "删除")
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定要删除「春晨」吗？").assertExists()
        compose.onAllNodes(hasText("删除") and hasClickAction())[0].performClick()
        compose.waitUntil(10_000) { stub.server.profiles().none { it.name == "春晨" } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("春晨")).fetchSemanticsNodes().isEmpty() }
    }

    /** A save that the stand-in refuses (the profile was deleted elsewhere) keeps the edit dialog open with the typed name. */
    @Test
    fun failedEditSaveKeepsTheDialog() {
        compose.createProfile("秋日", "写景")
        val id = stub.server.profiles().single { it.name == "秋日" }.id
        val token = stub.server.users().first { it.tokens.isNotEmpty() }.tokens.last()
        OkHttpClient().newCall(Request.Builder().url(stub.server.baseUrl() + "profiles/$id")
            .header("Authorization", "Bearer $token").delete().build()).execute().close()

        openMenu("秋日", "编辑")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("名称").performTextReplacement("春晨")
        ShadowToast.reset()
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); lastToast() != null }
        compose.waitForIdle()
        compose.onNodeWithText("Edit Profile").assertExists()
        compose.onNodeWithText("春晨").assertExists()
    }

    /** Long-presses the profile [name] until its menu shows [item] (a closing dialog may swallow the first press). */
    private fun openMenu(name: String, item: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(name))[0].performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onAllNodes(hasText(item)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Tapping a profile opens its sample essays. */
    @Test
    fun tappingAProfileOpensItsEssays() {
        compose.createProfile("秋日", "写景")
        compose.onNodeWithText("秋日").performClick()
        compose.waitForText("范文列表")
    }
}
