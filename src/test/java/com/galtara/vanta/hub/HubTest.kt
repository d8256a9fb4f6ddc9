/*
 * The hub as it starts: hero and tiles, the foldable-only Cover tile, opening and closing a section,
 * tile summaries following config writes, and the theme following look.aura / look.glass.
 */
package com.galtara.vanta.hub

import android.os.Build
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.galtara.vanta.core.VantaAuras
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val hub = HubLauncher()
    private val cfg = VantaConfig(ApplicationProvider.getApplicationContext())

    private fun tile(title: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))

    @Test
    fun startsWithHeroAndEveryTileButCover() {
        hub.launch()
        // the title, and the device name's fallback
        rule.onAllNodesWithText("Vanta").assertCountEquals(2)
        rule.onNodeWithText("Vanta dev").assertExists()
        for (s in Section.entries - Section.COVER) tile(s.title)
        rule.onNodeWithText("${Build.MODEL} · Android ${Build.VERSION.RELEASE}").assertExists()
        rule.onNodeWithText(Section.COVER.title).assertDoesNotExist()
    }

    @Test
    fun coverTileOnAFoldable() {
        ShadowSystemProperties.override("ro.vanta.foldable", "true")
        hub.launch()
        tile("Cover screen")
        rule.onNodeWithText("5 panels · split clock").assertExists()
    }

    @Test
    fun tileOpensItsPageAndBackClosesIt() {
        val scenario = hub.launch()
        tile("Edge")
        rule.onNodeWithText("Edge").performClick()
        rule.onNodeWithText("Edge panel").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Edge panel").assertDoesNotExist()
        // the closed section is cleared, so a later tap opens another page
        tile("Glasses")
        rule.onNodeWithText("Glasses").performClick()
        rule.onNodeWithText("Freeform windows").assertExists()
    }

    @Test
    fun summariesFollowConfig() {
        hub.launch()
        rule.onNodeWithText("Clock split · aurora 60%").assertExists()
        cfg.put("lock.clock", "mono")
        rule.onNodeWithText("Clock mono · aurora 60%").assertExists()
        cfg.put("ai.api_key", "k"); cfg.put("ai.model", "m1")
        rule.onNodeWithText("m1").assertExists()
        cfg.put("edge.enabled", "false")
        tile("Off")
    }

    @Test
    fun themeFollowsAuraAndGlass() {
        hub.launch()
        assertEquals(VantaAuras.all.first().edge, VantaTokens.edge)
        cfg.put("look.aura", "bloom")
        cfg.put("look.glass", "solid")
        rule.waitForIdle()
        assertEquals(VantaAuras.all.first { it.id == "bloom" }.edge, VantaTokens.edge)
        assertTrue(VantaTokens.solid)
    }
}
