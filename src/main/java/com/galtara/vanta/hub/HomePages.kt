/*
 * Builds the Home and Cover settings pages, where each control reads its starting value from
 * VantaConfig once into remembered Compose state and writes every change straight back with
 * cfg.put. Values are always stored as strings, so booleans and ints are passed through toString
 * before saving. The ordered card and panel lists are parsed with VantaConfig.idList and saved
 * with idSpec, while OrderedToggles draws them and hands each edited list back through onChange.
 * BoolRow and PickRow bundle the read, remember and write steps for single keys, and Arrow draws
 * the reorder buttons.
 */
package com.galtara.vanta.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Glyph
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass

/** Home / Cover stream: what belongs on the desk, in the order it appears, and how the
    desk itself behaves. Everything is config-backed. */
private val CARD_NAMES = mapOf(
    "clock" to ("Clock" to "Time, date, alarm and charge"),
    "capsules" to ("Live activities" to "Calls, navigation, timers, recording"),
    "zo" to ("Zo cards" to "Cards pushed from your Zo"),
    "media" to ("Now playing" to "Whatever is playing, with controls"),
    "glance" to ("Alarm and battery" to "Next alarm and the charge ring"),
    "notifications" to ("Notifications" to "Apps waiting for you"),
)

/**
 * Title and subtitle for each cover panel id; an id missing from this map is shown with the id
 * itself as its title and an empty subtitle.
 */
private val PANEL_NAMES = mapOf(
    "clock" to ("Clock" to "Three faces; long-press the clock to switch"),
    "notifications" to ("Notifications" to "Read, open and clear them"),
    "media" to ("Now playing" to "Art, progress and controls"),
    "controls" to ("Controls" to "Torch, Focus, sound, internet, Bluetooth, camera"),
    "apps" to ("Apps" to "Your picks; long-press an app to add or remove it"),
)

@Composable
fun HomePage(cfg: VantaConfig) {
    Caption("Stream")
    Hint("What Home shows, top to bottom. Arrows move a card; the switch hides it.")
    // remember has no keys, so home.cards is read from cfg only on first composition, and later
    // edits flow through this local state rather than being read again.
    var cards by remember {
        mutableStateOf(VantaConfig.idList(cfg.get("home.cards"), VantaConfig.HOME_CARD_IDS))
    }
    // onChange sets the local list first so the rows redraw at once, then saves the serialized
    // spec.
    OrderedToggles(
        allIds = VantaConfig.HOME_CARD_IDS,
        ordered = cards,
        names = CARD_NAMES,
        onChange = { cards = it; cfg.put("home.cards", VantaConfig.idSpec(it)) },
    )

    Caption("Clock")
    var clockStyle by remember { mutableStateOf(cfg.get("home.clock_style", "hero")) }
    // The first string of each pair is the stored value and the second is the label, so picking
    // "Split" saves "split".
    Segments(listOf("hero" to "Hero", "split" to "Split", "minimal" to "Minimal"), clockStyle) {
        clockStyle = it; cfg.put("home.clock_style", it)
    }
    BoolRow(cfg, "home.greeting", false, "Greeting", "\"Good evening\" above the clock")

    Caption("Dock")
    // The segments are keyed by Int here, so the stored value becomes a decimal string, for
    // example 5 is saved as "5".
    var slots by remember { mutableStateOf(cfg.getInt("home.dock_slots", 4)) }
    Segments(listOf(4 to "Four apps", 5 to "Five apps"), slots) {
        slots = it; cfg.put("home.dock_slots", it.toString())
    }
    BoolRow(cfg, "home.dock_labels", false, "Labels", "Show app names under the dock")
    var resetDone by remember { mutableStateOf(false) }
    // Tapping writes an empty home.dock value; resetDone only changes the subtitle and the chevron
    // tint, and it stays true while this page remains composed.
    GlassRow(
        title = "Reset dock",
        sub = if (resetDone) "Back to the default apps" else "Restore the default apps",
        onTap = { cfg.put("home.dock", ""); resetDone = true },
        trailing = { Chevron(false, if (resetDone) VantaTokens.ok else VantaTokens.textDim) },
    )

    Caption("Gestures")
    PickRow(cfg, "home.double_tap", "sleep", "Double-tap", listOf(
        "sleep" to "Sleep", "torch" to "Torch", "none" to "Nothing"))
    PickRow(cfg, "home.swipe_down", "notifications", "Swipe down", listOf(
        "notifications" to "Shade", "search" to "Search", "none" to "Nothing"))

    Caption("App drawer")
    // Unlike the dock slots, the column count is kept as a string key throughout, so "4" is both
    // the default and the stored value.
    PickRow(cfg, "drawer.columns", "4", "Columns", listOf(
        "3" to "Three", "4" to "Four", "5" to "Five"))
    BoolRow(cfg, "drawer.labels", true, "Labels", "App names under icons")
    BoolRow(cfg, "drawer.frequent", true, "Most used", "Your most launched apps first")
    BoolRow(cfg, "drawer.keyboard", true, "Open keyboard", "Start typing the moment the drawer opens")

    Caption("Zo cards")
    var url by remember { mutableStateOf(cfg.get("home.zo_cards_url")) }
    // Only the saved value is trimmed, while the field keeps exactly what was typed, so " a " is
    // shown with its spaces but saved as "a".
    VField("Cards URL", url, { url = it; cfg.put("home.zo_cards_url", it.trim()) },
        hint = "https://you.zo.space/api/cards", keyboard = KeyboardType.Uri)
    Hint("Vanta Home pulls live cards from this endpoint. Leave empty to hide them.")
}

@Composable
fun CoverPage(cfg: VantaConfig) {
    Caption("Panels")
    Hint("Swipe sideways on the cover to move between them.")
    var panels by remember {
        mutableStateOf(VantaConfig.idList(cfg.get("cover.panels"), VantaConfig.COVER_PANEL_IDS))
    }
    OrderedToggles(
        allIds = VantaConfig.COVER_PANEL_IDS,
        ordered = panels,
        names = PANEL_NAMES,
        onChange = { panels = it; cfg.put("cover.panels", VantaConfig.idSpec(it)) },
    )

    Caption("Clock")
    var clock by remember { mutableStateOf(cfg.get("cover.clock", "split")) }
    Segments(listOf("split" to "Split", "stack" to "Stack", "orbit" to "Orbit"), clock) {
        clock = it; cfg.put("cover.clock", it)
    }
    BoolRow(cfg, "cover.seconds", false, "Seconds", "Tick the seconds on the cover clock")

    Caption("Background")
    var background by remember { mutableStateOf(cfg.get("cover.background", "glow")) }
    Segments(listOf("black" to "Black", "glow" to "Glow", "aurora" to "Aurora"), background) {
        background = it; cfg.put("cover.background", it)
    }
    Hint("Black saves the most power; Aurora drifts slowly behind every panel.")

    Caption("Gestures")
    PickRow(cfg, "cover.double_tap", "sleep", "Double-tap", listOf(
        "sleep" to "Sleep", "torch" to "Torch", "none" to "Nothing"))

    Caption("Apps")
    // Works like the dock reset: it writes an empty cover.apps value, and clearedApps only
    // switches the subtitle text and the chevron tint.
    var clearedApps by remember { mutableStateOf(false) }
    GlassRow(
        title = "Reset cover apps",
        sub = if (clearedApps) "Back to your dock and most used"
        else "Use your dock and most used apps",
        onTap = { cfg.put("cover.apps", ""); clearedApps = true },
        trailing = { Chevron(false, if (clearedApps) VantaTokens.ok else VantaTokens.textDim) },
    )
}

@Composable
private fun BoolRow(config: VantaConfig, key: String, def: Boolean, title: String, sub: String) {
    // The toggle state is persisted as "true" or "false" through Boolean.toString.
    var on by remember { mutableStateOf(config.getBool(key, def)) }
    GlassRow(title, sub) {
        VantaToggle(on) { on = it; config.put(key, it.toString()) }
    }
}

@Composable
private fun PickRow(
    config: VantaConfig, key: String, def: String, label: String,
    segs: List<Pair<String, String>>,
) {
    // The label, the spacing and the segments are emitted straight into the caller's layout with
    // no wrapping container.
    var v by remember { mutableStateOf(config.get(key, def)) }
    VText(label, 14.sp, VantaTokens.text, modifier = Modifier.alpha(0.9f))
    Spacer(Modifier.size(6.dp))
    Segments(segs, v) { v = it; config.put(key, it) }
    Spacer(Modifier.size(8.dp))
}

/** Enabled ids first, in `ordered` order, shown with up/down arrows; the rest of `allIds`
    below with just a switch. Enabling an id appends it to the end. */
@Composable
private fun OrderedToggles(
    allIds: List<String>,
    ordered: List<String>,
    names: Map<String, Pair<String, String>>,
    onChange: (List<String>) -> Unit,
) {
    // rest keeps the order of allIds, so disabled ids always appear below the enabled ones in
    // their default order.
    val rest = allIds.filter { it !in ordered }
    (ordered + rest).forEach { id ->
        val on = id in ordered
        // For a disabled id, idx is -1, and it is used only inside the on branch.
        val idx = ordered.indexOf(id)
        val (title, sub) = names[id] ?: (id to "")
        GlassRow(title = title, sub = sub) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (on) {
                    // The same chevron path serves both arrows, turned +90 degrees for up and -90
                    // degrees for down; enabled is false on the first row, which dims the arrow.
                    Arrow(path = "M15 5.5L8.5 12l6.5 6.5", rotateDeg = 90f, enabled = idx > 0) {
                        // Moving up takes the item out and reinserts it one slot earlier, so
                        // [a,b,c] with idx 2 becomes [a,b] and then [a,c,b].
                        val m = ordered.toMutableList(); m.add(idx - 1, m.removeAt(idx))
                        onChange(m)
                    }
                    Arrow(path = "M15 5.5L8.5 12l6.5 6.5", rotateDeg = -90f, enabled = idx < ordered.size - 1) {
                        // Moving down reinserts at idx+1 after removal, so [a,b,c] with idx 0
                        // becomes [b,c] and then [b,a,c]; enabled is false on the last row.
                        val m = ordered.toMutableList(); m.add(idx + 1, m.removeAt(idx))
                        onChange(m)
                    }
                    Spacer(Modifier.width(4.dp))
                }
                VantaToggle(on) {
                    // Enabling appends to the end, so [a,b] plus c gives [a,b,c], while disabling
                    // removes the first occurrence of the id and keeps the rest in order.
                    onChange(if (it) ordered + id else ordered - id)
                }
            }
        }
    }
}

@Composable
private fun Arrow(path: String, rotateDeg: Float, enabled: Boolean, onTap: () -> Unit) {
    // alpha is applied before the glass modifier in the chain, so a disabled arrow's glass
    // background is dimmed to 25% along with its glyph.
    Box(
        Modifier
            .size(34.dp)
            .alpha(if (enabled) 1f else 0.25f)
            .vantaPress(enabled, onTap)
            .vantaGlass(radius = VantaTokens.radiusOrb, fill = VantaTokens.frostChip),
        contentAlignment = Alignment.Center,
    ) {
        // The rotation in graphicsLayer is applied only when drawing, so the glyph keeps its 16dp
        // layout box whichever way it points.
        Glyph(path, 16.dp, VantaTokens.text,
            modifier = Modifier.graphicsLayer { rotationZ = rotateDeg })
    }
}
