package com.ralrazo.aiwriter.user

import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.MainActivity
import com.ralrazo.aiwriter.StubServerRule
import com.ralrazo.aiwriter.ThemeModeState
import com.ralrazo.aiwriter.util.SettingsManager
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
import org.robolectric.shadows.ShadowToast

/** J35: the settings screen, opened from the 我 tab against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp") // the whole settings page fits
@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    private fun openSettings() {
        compose.waitForText("工作台")
        tap("我")
        tap("设置")
        compose.waitForText("撤回隐私同意")
    }

    /** The 14 switches of the screen, in order: states read from the semantics. */
    private fun switchStates() = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().map { it.config[SemanticsProperties.ToggleableState] }

    @Test
    fun togglesAndDarkModePersistAcrossARestart() {
        openSettings()
        val before = switchStates()
        assertEquals(14, before.size)
        before.indices.forEach { compose.onAllNodes(isToggleable())[it].performClick() }
        tap("详细")
        tap("pro")
        tap("深色")
        assertTrue(ThemeModeState.isDarkMode)

        compose.activityRule.scenario.recreate() // the back stack comes back on the settings screen
        compose.waitForText("撤回隐私同意")
        assertEquals(before.map { if (it == ToggleableState.On) ToggleableState.Off else ToggleableState.On }, switchStates())
        assertEquals(listOf(2, "pro", 2), listOf(SettingsManager.defaultGenerationLength, SettingsManager.paragraphModel, SettingsManager.darkMode))
    }

    @Test
    fun resetHintsClearsADismissedHint() {
        SettingsManager.addEssayHintDismissed = true
        openSettings()
        tap("重置新手提示栏")
        tap("确定")
        assertFalse(SettingsManager.addEssayHintDismissed)
    }

    @Test
    fun revokingConsentLogsOutAndWithdrawsTheAgreement() {
        openSettings()
        val activity = compose.activity
        tap("撤回隐私同意")
        tap("确定")
        compose.waitUntil(10_000) { (ShadowToast.getLatestToast()?.view as? TextView)?.text == "已退出登录" }
        compose.waitForIdle() // let the finishing activity settle, else the next test's composition never idles
        assertEquals(1, server.server.requestsTo("auth/logout").size)
        assertFalse(SettingsManager.agreementAccepted)
        assertTrue(activity.isFinishing)
    }
}
