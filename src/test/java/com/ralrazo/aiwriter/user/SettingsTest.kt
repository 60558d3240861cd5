/*
 * Opens the settings screen through the 我 tab and checks four things: switches and chosen options
 * survive an activity recreate, the follow-system theme follows night mode, resetting hints clears
 * a dismissed flag, and revoking consent logs out and finishes the activity. Every test enters
 * through openSettings, which waits for the 撤回隐私同意 entry as the sign the page is shown. Switch
 * states are read from the semantics tree, and text colour from the text layout, rather than from
 * the app's own state.
 */
package com.ralrazo.aiwriter.user

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.ThemeModeState
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.lastToast
import com.ralrazo.aiwriter.tap
import com.ralrazo.aiwriter.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The settings screen, opened from the 我 tab against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp") // the whole settings page fits
@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    private val server = StubServerRule()
    /**
     * Coroutines from composition are queued on the test scheduler instead of running at launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun openSettings() {
        compose.waitForText("工作台")
        compose.tap("我")
        compose.tap("设置")
        // 撤回隐私同意 is taken as the sign the settings page is shown; every test enters here.
        compose.waitForText("撤回隐私同意")
    }

    /** The 14 switches of the screen, in order: states read from the semantics. */
    private fun switchStates() = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().map { it.config[SemanticsProperties.ToggleableState] }

    @Test
    fun togglesAndDarkModePersistAcrossARestart() {
        openSettings()
        val before = switchStates()
        // The screen must show exactly fourteen switches; adding or removing one means changing
        // this count.
        assertEquals(14, before.size)
        // Each switch is looked up again by index before its click, since a click can recompose
        // the list; after the loop every switch has been flipped once.
        before.indices.forEach { compose.onAllNodes(isToggleable())[it].performClick() }
        compose.tap("详细")
        compose.tap("pro")
        compose.tap("深色")
        // Choosing 深色 must switch the theme at once, before any restart.
        assertTrue(ThemeModeState.isDarkMode)

        compose.activityRule.scenario.recreate() // the back stack comes back on the settings screen
        compose.waitForText("撤回隐私同意")
        // Every switch must come back flipped after the recreate: On is expected Off, and Off or
        // any other state is expected On, so a setting that was not saved fails here.
        assertEquals(before.map { if (it == ToggleableState.On) ToggleableState.Off else ToggleableState.On }, switchStates())
        // The stored choices: by this assertion 详细 is saved as length 2 and 深色 as dark mode 2,
        // while the model is kept as the text pro.
        assertEquals(listOf(2, "pro", 2), listOf(SettingsManager.defaultGenerationLength, SettingsManager.paragraphModel, SettingsManager.darkMode))
    }

    /** The colour [text] is drawn in: light on a dark theme, dark on a light one. */
    private fun textLuminance(text: String): Float {
        // GetTextLayoutResult fills the list it is handed; single() then expects exactly one
        // layout for the node.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // Luminance runs from 0 for black to 1 for white, so above 0.5 means light text, as on a
        // dark theme.
        return layouts.single().layoutInput.style.color.luminance()
    }

    @Test
    @Config(qualifiers = "+night")
    fun followSystemIsDarkWhenTheSystemIsInNightMode() {
        openSettings()
        compose.tap("跟随系统")
        // Following the system under night mode must draw the label light; after 浅色 it must turn
        // dark.
        assertTrue(textLuminance("深色模式") > 0.5f)
        compose.tap("浅色")
        assertTrue(textLuminance("深色模式") < 0.5f)
    }

    @Test
    fun resetHintsClearsADismissedHint() {
        // Set before the screen opens, so the page starts with the hint marked dismissed.
        SettingsManager.addEssayHintDismissed = true
        openSettings()
        compose.tap("重置新手提示栏")
        compose.tap("确定")
        assertFalse(SettingsManager.addEssayHintDismissed)
    }

    @Test
    fun revokingConsentLogsOutAndWithdrawsTheAgreement() {
        openSettings()
        // Kept before revoking, so its finishing state can still be checked once it closes.
        val activity = compose.activity
        compose.tap("撤回隐私同意")
        compose.tap("确定")
        compose.waitUntil(10_000) { lastToast() == "已退出登录" }
        compose.waitForIdle() // let the finishing activity settle, else the next test's composition never idles
        // The revoke must send exactly one logout request to the server.
        assertEquals(1, server.server.requestsTo("auth/logout").size)
        assertFalse(SettingsManager.agreementAccepted)
        assertTrue(activity.isFinishing)
    }
}
