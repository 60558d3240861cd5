package com.ralrazo.aiwriter

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.util.SettingsManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The agreement gate, the splash and the tabs. */
@RunWith(AndroidJUnit4::class)
class FirstStartTest {
    private val server = StubServerRule(agreementAccepted = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun acceptingTheAgreementPersistsItAndShowsTheTabsAfterTheSplash() {
        compose.onNodeWithText("用户协议与隐私政策").assertExists()
        compose.onNodeWithText("同意").performClick()
        assertTrue(SettingsManager.agreementAccepted)
        compose.waitForText("工作台")
        compose.onNodeWithText("范文库").assertExists()
        compose.onNodeWithText("我").assertExists()
    }

    @Test
    fun decliningTheAgreementFinishesTheActivity() {
        compose.onNodeWithText("不同意").performClick()
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
        assertTrue(!SettingsManager.agreementAccepted)
    }
}

/** A second start skips the agreement. */
@RunWith(AndroidJUnit4::class)
class SecondStartTest {
    private val server = StubServerRule(agreementAccepted = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun aSecondStartGoesStraightToTheTabs() {
        compose.onNodeWithText("用户协议与隐私政策").assertDoesNotExist()
        compose.waitForText("工作台")
    }
}
