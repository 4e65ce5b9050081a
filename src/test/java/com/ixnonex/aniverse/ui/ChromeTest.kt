package com.ixnonex.aniverse.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixnonex.aniverse.ui.components.OttBottomDock
import com.ixnonex.aniverse.ui.screens.ZenkaiSplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChromeTest {
    val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest lacks.
    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity).around(rule)

    @Test
    fun dockTabsSwitchToTheirRoute() {
        val clicked = mutableListOf<String>()
        rule.setContent {
            OttBottomDock(active = "home", onTabClick = { clicked += it }, profileAvatar = "", profileDecorationId = null, profileFrameId = null)
        }
        rule.onNodeWithText("Manga").performClick()
        rule.onNodeWithText("Novels").performClick()
        rule.onNodeWithText("Profile").performClick()
        assertEquals(listOf("manga", "novel", "profile"), clicked)
    }

    @Test
    fun splashFinishesAfterAShortDelay() {
        var done = false
        rule.mainClock.autoAdvance = false
        rule.setContent { ZenkaiSplashScreen(onDone = { done = true }) }
        rule.mainClock.advanceTimeBy(1000)
        assertFalse(done)
        rule.mainClock.advanceTimeBy(700)
        assertTrue(done)
    }
}
