/*
 * Each section page opened from its tile on the running hub, its controls doing what the page's
 * code says: config keys and system settings written, ordered lists moved and hidden, system
 * screens started, and the hints shown when the system refuses a write.
 */
package com.galtara.vanta.hub

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galtara.vanta.core.VantaConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val hub = HubLauncher()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cfg = VantaConfig(app)
    private val resolver = app.contentResolver

    private var scenario: ActivityScenario<HubActivity>? = null

    // Starts the hub, or goes Back to it from the open page, then taps the section's tile.
    private fun open(section: String) {
        scenario?.onActivity { it.onBackPressedDispatcher.onBackPressed() } ?: run { scenario = hub.launch() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(section))
        rule.onNodeWithText(section).performClick()
    }
    private fun tap(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    // Control [k] of the row titled [title] (the last text so named), counting the page's nodes
    // that follow its title and subtitle, scrolled into view.
    private fun row(title: String, k: Int = 0): SemanticsNodeInteraction {
        val nodes = rule.onAllNodesWithText(title).onLast().onParent().onChildren()
        val i = nodes.fetchSemanticsNodes().indexOfLast {
            it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == title
        }
        return nodes[i + 2 + k].performScrollTo()
    }
    private fun tile(summary: String) = rule.onNode(hasClickAction() and hasText(summary)).assertExists()

    @Test
    fun lookPage() {
        cfg.put("aurora.intensity", "40")
        open("Look")
        tap("Bloom")
        assertEquals("bloom", cfg.get("look.aura"))
        assertEquals("FF4D8D", Sys.themeValue(resolver, "accent_color"))
        tap("Solid")
        assertEquals("solid", cfg.get("look.glass"))
        tap("Minimal")
        assertEquals("minimal", Settings.Secure.getString(resolver, "vanta_ambient_style"))
        tap("Mint")
        assertEquals("5CFFB0", Sys.themeValue(resolver, "accent_color"))
        tap("mono")
        assertEquals("mono", cfg.get("lock.clock"))
        tap("Hidden")
        assertEquals("hidden", cfg.get("rail.style"))
        // the slider starts from the saved intensity
        rule.onNodeWithText("40").performScrollTo()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        assertEquals("25", cfg.get("aurora.intensity"))
        rule.onNodeWithText("25").assertExists()
        tap("Quick")
        assertEquals(0.5f, Sys.animScale(resolver))
        rule.onNodeWithText("Could not write animation scales.").assertDoesNotExist()
    }

    @Test
    fun homePage() {
        open("Home")
        row("Live activities").performClick()
        assertEquals("capsules,clock,zo,media,glance,notifications", cfg.get("home.cards"))
        row("Live activities", 1).performClick()
        row("Now playing", 2).performClick()
        assertEquals("clock,capsules,zo,glance,notifications", cfg.get("home.cards"))
        row("Now playing").assertIsOff().performClick()
        assertEquals("clock,capsules,zo,glance,notifications,media", cfg.get("home.cards"))
        tap("Split")
        tap("Five apps")
        row("Greeting").performClick()
        tap("Torch")
        tap("Reset dock")
        rule.onNodeWithText("Back to the default apps").assertExists()
        rule.onNodeWithText("https://you.zo.space/api/cards").performScrollTo().performTextReplacement(" https://z/cards ")
        assertEquals(
            listOf("split", "5", "true", "torch", "", "https://z/cards"),
            listOf("home.clock_style", "home.dock_slots", "home.greeting", "home.double_tap", "home.dock", "home.zo_cards_url").map { cfg.get(it, "unset") },
        )
        tile("Split clock · 5-app dock")
    }

    @Test
    fun coverPage() {
        ShadowSystemProperties.override("ro.vanta.foldable", "true")
        open("Cover screen")
        row("Notifications", 1).performClick()
        row("Controls", 2).performClick()
        assertEquals("clock,media,notifications,apps", cfg.get("cover.panels"))
        tap("Orbit")
        row("Seconds").performClick()
        tap("Black")
        tap("Nothing")
        tap("Reset cover apps")
        assertEquals(
            listOf("orbit", "true", "black", "none", ""),
            listOf("cover.clock", "cover.seconds", "cover.background", "cover.double_tap", "cover.apps").map { cfg.get(it, "unset") },
        )
        tile("4 panels · orbit clock")
    }

    @Test
    fun edgePage() {
        open("Edge")
        row("Edge panel").assertIsOn().performClick()
        tap("Left")
        assertEquals("false", cfg.get("edge.enabled"))
        assertEquals("left", cfg.get("edge.side"))
        tile("Off")
    }

    @Test
    fun glassesPage() {
        open("Glasses")
        rule.onNodeWithText("Desktop partly off").assertExists()
        row("Freeform windows").performClick()
        row("Desktop on external displays").performClick()
        assertEquals(1, Settings.Global.getInt(resolver, Sys.FREEFORM))
        assertEquals(1, Settings.Global.getInt(resolver, Sys.FORCE_DESKTOP_EXTERNAL))
        rule.onNodeWithText("Desktop ready").assertExists()
    }

    @Test
    fun developerPage() {
        open("Developer")
        row("USB debugging").performClick()
        row("Stay awake").performClick()
        row("Show taps").performClick()
        tap("0.5x")
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED))
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))
        assertEquals(7, Settings.Global.getInt(resolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN))
        assertEquals(1, Settings.System.getInt(resolver, "show_touches"))
        assertEquals(0.5f, Sys.animScale(resolver))
        tap("Open Developer options")
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aboutPage() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_CYCLE_COUNT, 12))
        open("About this phone")
        rule.onNodeWithText("Device name").assertExists()
        rule.onNodeWithText("90% · Good · 31.2 °C · 12 cycles").assertExists()
        tap("About phone")
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", shadowOf(app).nextStartedActivity.action)
        tap("All settings")
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    @Config(shadows = [Refusing.Global::class, Refusing.Secure::class])
    fun refusedWritesShowTheirHints() {
        open("Glasses")
        row("Freeform windows").performClick().assertIsOff()
        rule.onNodeWithText("Could not write the setting: this build lacks WRITE_SECURE_SETTINGS.").assertExists()
        open("Developer")
        row("Developer options").performClick().assertIsOff()
        rule.onNodeWithText("Could not write the setting: this build lacks WRITE_SECURE_SETTINGS.").assertExists()
        open("Look")
        tap("Mint")
        rule.onNodeWithText("Could not write the theme: this build lacks WRITE_SECURE_SETTINGS.").assertExists()
        tap("Quick")
        rule.onNodeWithText("Could not write animation scales.").assertExists()
    }
}
