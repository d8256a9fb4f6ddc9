/*
 * The auras the Look page offers, two rows of three: each names one accent and the colours derived
 * from it. The accents are the Look page's swatches from Vanta to Amber, which hold the LOOK
 * glyph's gradient stops; each aura's second colour is the next aura's accent (Amber wraps back to
 * Vanta). The first aura is the default.
 */
package com.galtara.vanta.core

import androidx.compose.ui.graphics.Color

/** One aura: [accentHex] is "#RRGGBB"; edge and glow are the accent, edgeDim a faint version. */
data class Aura(
    val id: String,
    val label: String,
    val accentHex: String,
    val edge: Color,
    val edgeDim: Color,
    val glow: Color,
    val violet: Color,
    val ice: Color,
)

object VantaAuras {
    // Declared before all, which reads it while the object initialises.
    private val ICE = Color(0xFFDCE6EA)

    // hex is six digits without '#'; second is the gradient partner drawn in the aura's orb.
    private fun aura(id: String, label: String, hex: String, second: String): Aura {
        val accent = Color(0xFF000000L or hex.toLong(16))
        return Aura(id, label, "#$hex", accent, accent.copy(alpha = 0.3f), accent,
            Color(0xFF000000L or second.toLong(16)), ICE)
    }

    val all: List<Aura> = listOf(
        aura("vanta", "Vanta", "35E0FF", "4D8BFF"),
        aura("tide", "Tide", "4D8BFF", "7C5CFF"),
        aura("iris", "Iris", "7C5CFF", "FF4D8D"),
        aura("bloom", "Bloom", "FF4D8D", "FF7A45"),
        aura("ember", "Ember", "FF7A45", "FFC24D"),
        aura("amber", "Amber", "FFC24D", "35E0FF"),
    )
}
