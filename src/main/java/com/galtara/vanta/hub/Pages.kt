/*
 * Two settings pages for the hub. EdgePage keeps the edge panel's on/off switch and its side in
 * remembered state, seeded from VantaConfig, and writes each change straight back to the config.
 * GlassesPage reads two global system settings through Sys.globalOn and shows a summary card that
 * depends on both. Its toggles write through Sys.setGlobal and only change the displayed state
 * when that write succeeds. A writeFailed flag tracks whether the latest write failed.
 */
package com.galtara.vanta.hub

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass

@Composable
fun EdgePage(config: VantaConfig) {
    // Both values are read only on first composition because remember keeps the state; later
    // config changes made elsewhere do not show here.
    var on by remember { mutableStateOf(config.getBool("edge.enabled", true)) }
    var side by remember { mutableStateOf(config.get("edge.side", "right")) }

    Caption("Panel")
    GlassRow(
        "Edge panel",
        "Swipe in from the edge for shortcuts, clipboard, tools and Zo",
    ) {
        // The new value updates the UI state and is saved as the string "true" or "false".
        VantaToggle(on) { on = it; config.put("edge.enabled", it.toString()) }
    }

    Caption("Side")
    // Each pair maps a stored value to its label, so the config holds "left" or "right", never
    // "Left" or "Right".
    Segments(listOf("left" to "Left", "right" to "Right"), side) {
        side = it; config.put("edge.side", it)
    }
}

@Composable
fun GlassesPage() {
    val resolver = LocalContext.current.contentResolver
    var freeform by remember { mutableStateOf(Sys.globalOn(resolver, Sys.FREEFORM)) }
    var extDesktop by remember {
        mutableStateOf(Sys.globalOn(resolver, Sys.FORCE_DESKTOP_EXTERNAL))
    }
    var writeFailed by remember { mutableStateOf(false) }

    // The card is green only when both settings are on. For example, with freeform on and external
    // desktop off, it reads "Desktop partly off" with fill 0.
    val ready = freeform && extDesktop
    Box(
        Modifier.fillMaxWidth().padding(top = 16.dp)
            .vantaGlass(accent = if (ready) VantaTokens.ok else VantaTokens.edgeDim, fill = if (ready) 0.6f else 0f)
            .padding(20.dp)
    ) {
        Column {
            VText(if (ready) "Desktop ready" else "Desktop partly off", size = 20.sp,
                color = if (ready) VantaTokens.ok else VantaTokens.text, weight = FontWeight.Medium)
            VText("Plug in AR glasses or any display to get a windowed desktop.",
                size = 13.sp, color = VantaTokens.textDim, modifier = Modifier.padding(top = 6.dp))
        }
    }

    Caption("Windowing")
    GlassRow("Freeform windows", "enable_freeform_support") {
        VantaToggle(freeform) {
            // writeFailed is reset on every attempt. The toggle keeps its old value on failure, so
            // it never shows a setting that was not stored.
            val ok = Sys.setGlobal(resolver, Sys.FREEFORM, it)
            writeFailed = !ok
            if (ok) freeform = it
        }
    }
    GlassRow("Desktop on external displays", "force_desktop_mode_on_external_displays") {
        VantaToggle(extDesktop) {
            val ok = Sys.setGlobal(resolver, Sys.FORCE_DESKTOP_EXTERNAL, it)
            writeFailed = !ok
            if (ok) extDesktop = it
        }
    }
    Hint("Changes take full effect after a reboot.")
    // The error hint reflects only the latest write and disappears after the next successful one.
    if (writeFailed) Hint("Could not write the setting: this build lacks WRITE_SECURE_SETTINGS.",
        color = VantaTokens.danger)
}
