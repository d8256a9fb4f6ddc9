/*
 * The config store: VantaConfig through ConfigProvider (round trip, defaults, observers, the
 * Settings.Secure mirror) and the stored form of ordered id lists.
 */
package com.galtara.vanta.hub

import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.galtara.vanta.core.VantaConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val cfg = VantaConfig(ctx)

    @Test
    fun roundTripDefaultsAndObserver() {
        var calls = 0
        val obs = cfg.observe { calls++ }
        assertEquals("split", cfg.get("lock.clock", "split"))
        cfg.put("home.dock_slots", "5")
        cfg.put("edge.enabled", "false")
        cfg.put("drawer.columns", "many")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, calls)
        assertEquals(5, cfg.getInt("home.dock_slots", 4))
        assertFalse(cfg.getBool("edge.enabled", true))
        assertEquals(4, cfg.getInt("drawer.columns", 4))
        cfg.put("edge.side", "left")
        assertEquals("left", cfg.get("edge.side", "right"))
        ctx.contentResolver.unregisterContentObserver(obs)
        cfg.put("edge.side", "right")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, calls)
    }

    @Test
    fun mirroredKeysReachSecureSettings() {
        cfg.put("lock.clock", "mono")
        cfg.put("rail.style", "hidden")
        cfg.put("home.clock_style", "split")
        assertEquals("mono", Settings.Secure.getString(ctx.contentResolver, "vanta_lock_clock"))
        assertEquals("hidden", Settings.Secure.getString(ctx.contentResolver, "vanta_rail_style"))
        assertNull(Settings.Secure.getString(ctx.contentResolver, "vanta_home_clock_style"))
    }

    @Test
    fun idListRules() {
        val known = VantaConfig.COVER_PANEL_IDS
        assertEquals(known, VantaConfig.idList(cfg.get("cover.panels"), known))
        assertEquals(listOf("media", "clock"), VantaConfig.idList("media,bogus,clock", known))
        val emptied = VantaConfig.idSpec(emptyList())
        cfg.put("cover.panels", emptied)
        assertEquals(emptyList<String>(), VantaConfig.idList(cfg.get("cover.panels"), known))
        assertEquals(listOf("apps", "clock"), VantaConfig.idList(VantaConfig.idSpec(listOf("apps", "clock")), known))
        assertEquals("0 panels · split clock", summary(Section.COVER, cfg, 0))
    }
}
