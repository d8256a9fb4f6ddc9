/*
 * The Vanta look: colour and size tokens, the theme entry point, the glass surface modifier, the
 * shared spring and a path glyph. The theme inputs (aura, solid, frost) live in snapshot state
 * inside VantaTokens rather than in CompositionLocals, because tokens are also read inside draw
 * lambdas; the colour tokens are getters over that state, so a change made by VantaTheme
 * recomposes or redraws every reader without a restart.
 */
package com.galtara.vanta.core

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object VantaTokens {
    // Theme inputs, set by VantaTheme. Snapshot state, so composition and draw reads both follow.
    internal var aura: Aura by mutableStateOf(VantaAuras.all.first())
    internal var solid: Boolean by mutableStateOf(false)
    internal var frost: Float by mutableFloatStateOf(0.6f)

    val bg = Color.Black
    val glow: Color get() = aura.glow
    val edge: Color get() = aura.edge
    val edgeDim: Color get() = aura.edgeDim
    val text = Color(0xFFF2F6F8)
    val textDim = Color(0xFF8D9AA1)
    val ok = Color(0xFF5CFFB0)
    val danger = Color(0xFFFF4D8D)
    val warn = Color(0xFFFFC24D)
    val surfaceHi = Color(0xFF222B30)

    val radiusChip = 18.dp
    val radiusCard = 26.dp
    val radiusSheet = 34.dp
    val radiusOrb = 100.dp  // larger than any orb, so the shape is always round

    // Accent fill amount for small glass chips (see vantaGlass's fill).
    val frostChip = 0.25f

    val railWidth = 96.dp
    val railHeight = 4.dp
}

// Glass base colour: translucent by the frost amount, or the opaque surface when solid.
private val GLASS = Color(0xFF1C252A)
private val SOLID = Color(0xFF161D21)

/**
 * Applies the theme inputs, then draws [content]. Assigning an equal value writes nothing, so only
 * a real change invalidates the readers.
 */
@Composable
fun VantaTheme(solid: Boolean, aura: Aura, frost: Float, content: @Composable () -> Unit) {
    VantaTokens.solid = solid
    VantaTokens.aura = aura
    VantaTokens.frost = frost
    content()
}

/**
 * The glass surface, clipped to a rounded rect of [radius]. [accent] tints the fill by [fill] and
 * lights the border, more strongly as [edge] rises; [lift] adds a soft halo outside. An unspecified
 * accent means the theme's edge colour, read at draw time.
 */
fun Modifier.vantaGlass(
    radius: Dp = VantaTokens.radiusCard,
    accent: Color = Color.Unspecified,
    edge: Float = 0f,
    lift: Float = 0f,
    fill: Float = 0f,
): Modifier = glass(radius, accent, edge, Color.Unspecified, lift, fill)

/** As above, with the border (and halo) drawn in the given [edge] colour. */
fun Modifier.vantaGlass(
    radius: Dp = VantaTokens.radiusCard,
    accent: Color = Color.Unspecified,
    edge: Color,
    lift: Float = 0f,
    fill: Float = 0f,
): Modifier = glass(radius, accent, 0f, edge, lift, fill)

private fun Modifier.glass(radius: Dp, accent: Color, edge: Float, edgeColor: Color, lift: Float, fill: Float): Modifier =
    drawBehind {
        // Tokens are read here, so a theme change redraws without recomposing.
        val a = accent.takeOrElse { VantaTokens.edge }
        val line = edgeColor.takeOrElse { a.copy(alpha = 0.12f + 0.6f * edge.coerceIn(0f, 1f)) }
        val r = radius.toPx().coerceAtMost(size.minDimension / 2f)
        if (lift > 0f) {
            // halo: four bands outside the shape, fading outward (drawn before the clip below)
            val halo = edgeColor.takeOrElse { a }
            val band = 2.5.dp.toPx()
            for (i in 0 until 4) {
                val d = (i + 0.5f) * band
                drawRoundRect(
                    halo.copy(alpha = (halo.alpha * lift * 0.16f * (4 - i) / 4f).coerceIn(0f, 1f)),
                    topLeft = Offset(-d, -d), size = Size(size.width + 2 * d, size.height + 2 * d),
                    cornerRadius = CornerRadius(r + d), style = Stroke(band),
                )
            }
        }
        val corner = CornerRadius(r)
        drawRoundRect(if (VantaTokens.solid) SOLID else GLASS.copy(alpha = VantaTokens.frost.coerceIn(0f, 1f)), cornerRadius = corner)
        if (fill > 0f) drawRoundRect(a.copy(alpha = (0.3f * fill).coerceIn(0f, 1f)), cornerRadius = corner)
        if (lift > 0f) drawRoundRect(a.copy(alpha = (0.08f * lift).coerceIn(0f, 1f)), cornerRadius = corner)
        // faint sheen across the top
        drawRoundRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.05f), Color.Transparent)), cornerRadius = corner)
        val w = 1.dp.toPx()
        drawRoundRect(
            line, topLeft = Offset(w / 2, w / 2), size = Size(size.width - w, size.height - w),
            cornerRadius = CornerRadius((r - w / 2).coerceAtLeast(0f)), style = Stroke(w),
        )
    }.clip(RoundedCornerShape(radius))

/** The shared spring, for Animatable.animateTo and animate*AsState alike. */
fun <T> vantaSpring(): SpringSpec<T> = spring(dampingRatio = 0.8f, stiffness = 380f)

/** SVG path data in a 24-unit viewport, stroked round-capped in [tint] at [size]. */
@Composable
fun Glyph(path: String, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    val p = remember(path) { PathParser().parsePathString(path).toPath() }
    Canvas(modifier.size(size)) {
        scale(this.size.minDimension / 24f, pivot = Offset.Zero) {
            drawPath(p, tint, style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
