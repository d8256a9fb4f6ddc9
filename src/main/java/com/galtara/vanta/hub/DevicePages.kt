/*
 * Builds two Compose settings pages. AboutPage reads device, software and hardware rows from
 * DeviceInfo once and shows them in glass cards, plus rows that launch system settings screens
 * through open. DeveloperPage copies global and system settings into remembered state. Each toggle
 * writes the setting first and changes its state only when the write succeeds. A SecurityException
 * during a write sets writeFailed, which shows a warning hint at the bottom of the page.
 */
package com.galtara.vanta.hub

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass

/**
 * Global settings key, read and written as an int where any nonzero value means on.
 */
private const val ADB_WIFI = "adb_wifi_enabled"
/**
 * Written to STAY_ON_WHILE_PLUGGED_IN when Stay awake is switched on; switching it off writes 0.
 */
private const val STAY_ON_ANY = 7 // charging: AC | USB | wireless
private const val SHOW_TOUCHES = "show_touches"
private const val POINTER_LOCATION = "pointer_location"

// ---- About ------------------------------------------------------------------

@Composable
private fun InfoRows(rows: List<DeviceInfo.Row>) {
    // Draws one glass card for a whole list, with each row as a dim title above its value; an
    // empty list still draws an empty card.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
        .vantaGlass(VantaTokens.radiusChip).padding(horizontal = 18.dp, vertical = 8.dp)) {
        for (row in rows) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                VText(row.title, 13.sp, VantaTokens.textDim)
                VText(row.value, 16.sp, VantaTokens.text, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

/**
 * Adds FLAG_ACTIVITY_NEW_TASK because ctx may not be an Activity; if launching the action throws,
 * for example when no activity handles it, the main Settings screen opens instead.
 */
private fun open(ctx: Context, action: String) {
    try { ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: Exception) { ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
fun AboutPage() {
    val ctx = LocalContext.current
    // remember has no keys, so these lists are built once and stay the same while the page remains
    // in composition.
    val device = remember { DeviceInfo.device(ctx) }
    val software = remember { DeviceInfo.software(ctx) }
    val hardware = remember { DeviceInfo.hardware(ctx) }

    Caption("Device")
    InfoRows(device)
    Caption("Software")
    InfoRows(software)
    Caption("Hardware")
    InfoRows(hardware)

    Caption("More")
    GlassRow("About phone", "Status, IMEI, legal, regulatory", { open(ctx, Settings.ACTION_DEVICE_INFO_SETTINGS) }) {
        VText("›", 18.sp, VantaTokens.textDim)
    }
    GlassRow("All settings", "Network, display, sound, battery, storage, security, accounts, system", { open(ctx, Settings.ACTION_SETTINGS) }) {
        VText("›", 18.sp, VantaTokens.textDim)
    }

    Box(modifier = Modifier.fillMaxWidth().padding(top = 36.dp)) {
        Column {
            VText("Vanta Void", 22.sp, VantaTokens.edge, weight = FontWeight.Light, letterSpacing = 2.sp)
            VText("True black, one light. Built on LineageOS.", 13.sp, VantaTokens.textDim, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// ---- Developer --------------------------------------------------------------

@Composable
fun DeveloperPage() {
    val ctx = LocalContext.current
    val resolver = ctx.contentResolver
    val writeFailed = remember { mutableStateOf(false) }

    // A missing key reads as 0, so it counts as off; any nonzero value, such as the 7 written for
    // Stay awake, counts as on.
    fun getG(key: String): Boolean = Settings.Global.getInt(resolver, key, 0) != 0
    // Returns whether the write went through, so callers update their state only on success; only
    // SecurityException is caught, and other exceptions propagate.
    fun setG(key: String, value: Int): Boolean = try { Settings.Global.putInt(resolver, key, value); true }
    catch (_: SecurityException) { writeFailed.value = true; false }
    fun setS(key: String, value: Int): Boolean = try { Settings.System.putInt(resolver, key, value); true }
    catch (_: SecurityException) { writeFailed.value = true; false }

    // Initial values are read once, so a change made elsewhere while the page is shown is not
    // reflected.
    val devOn = remember { mutableStateOf(getG(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)) }
    val adbOn = remember { mutableStateOf(getG(Settings.Global.ADB_ENABLED)) }
    val adbWifiOn = remember { mutableStateOf(getG(ADB_WIFI)) }
    val stayOn = remember { mutableStateOf(Settings.Global.getInt(resolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0) != 0) }
    val showTaps = remember { mutableStateOf(Settings.System.getInt(resolver, SHOW_TOUCHES, 0) != 0) }
    val pointer = remember { mutableStateOf(Settings.System.getInt(resolver, POINTER_LOCATION, 0) != 0) }
    val animScale = remember { mutableStateOf(Sys.animScale(resolver)) }

    Caption("Developer options")
    GlassRow("Developer options", "Show the full developer menu in Settings") {
        // If the write fails, the state keeps its old value, so the switch snaps back.
        VantaToggle(devOn.value) { if (setG(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, if (it) 1 else 0)) devOn.value = it }
    }

    Caption("Debugging")
    GlassRow("USB debugging", "adb over the cable; the computer asks to be trusted the first time") {
        VantaToggle(adbOn.value) {
            // Turning adb on also turns developer options on first.
            if (it && !devOn.value && setG(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)) devOn.value = true
            // The adb write is tried even when enabling developer options failed just before it.
            if (setG(Settings.Global.ADB_ENABLED, if (it) 1 else 0)) adbOn.value = it
        }
    }
    GlassRow("Wireless debugging", "adb over Wi-Fi; pair from Developer options") {
        VantaToggle(adbWifiOn.value) {
            if (it && !devOn.value && setG(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)) devOn.value = true
            if (setG(ADB_WIFI, if (it) 1 else 0)) adbWifiOn.value = it
        }
    }
    GlassRow("Stay awake", "Screen stays on while charging") {
        // Switching on writes STAY_ON_ANY (7), and switching off writes 0.
        VantaToggle(stayOn.value) { if (setG(Settings.Global.STAY_ON_WHILE_PLUGGED_IN, if (it) STAY_ON_ANY else 0)) stayOn.value = it }
    }

    Caption("Input")
    GlassRow("Show taps", "Draw a dot where you touch") {
        VantaToggle(showTaps.value) { if (setS(SHOW_TOUCHES, if (it) 1 else 0)) showTaps.value = it }
    }
    GlassRow("Pointer location", "Overlay with touch coordinates") {
        VantaToggle(pointer.value) { if (setS(POINTER_LOCATION, if (it) 1 else 0)) pointer.value = it }
    }

    Caption("Animation speed")
    // The selected segment is whichever value equals animScale.value; a failed setAnimScale leaves
    // the selection unchanged and sets writeFailed instead.
    Segments(listOf(0f to "Off", 0.5f to "0.5x", 0.75f to "0.75x", 1f to "1x", 1.5f to "1.5x"),
        animScale.value, { if (Sys.setAnimScale(resolver, it)) animScale.value = it else writeFailed.value = true })

    Caption("Everything else")
    GlassRow("Open Developer options", "OEM unlocking, logging, GPU, background limits, and the rest", {
        // Tries to enable developer options first; the developer settings screen opens whether or
        // not that write succeeded.
        if (!devOn.value && setG(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)) devOn.value = true
        open(ctx, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
    }) {
        VText("›", 18.sp, VantaTokens.textDim)
    }

    // writeFailed is never cleared here, so once any write fails the hint stays until the page
    // leaves composition.
    if (writeFailed.value) Hint("Could not write the setting: this build lacks WRITE_SECURE_SETTINGS.", VantaTokens.danger)
}
