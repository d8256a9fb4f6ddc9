/*
 * Emits a run of appearance controls, each a caption plus a chooser whose state is seeded once
 * from VantaConfig and written back with cfg.put on every choice. The accent hex is the one piece
 * of state the sections share: aura cards, swatches and the hue ring all go through commit, while
 * shape chips, clock previews and the rail preview only redraw from it. The hue ring updates that
 * state alone while dragging and calls commit on a tap or at drag end. Motion skips cfg and reads
 * and writes the scale through Sys.
 */
package com.galtara.vanta.hub

import android.content.ContentResolver
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Aura
import com.galtara.vanta.core.VantaAuras
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Appearance page: auras, glass, icon shapes, accent picker, lock clock, rail and motion.
// The accent colour and animation scale are written to system settings.

private val SWATCHES = listOf(
    "35E0FF" to "Vanta", "4D8BFF" to "Tide", "7C5CFF" to "Iris", "FF4D8D" to "Bloom",
    "FF7A45" to "Ember", "FFC24D" to "Amber", "5CFFB0" to "Mint", "DCE6EA" to "Ice",
)

/**
 * The alpha byte is masked off and the result left-padded, because toHexString drops leading
 * zeros; ARGB 0xFF0000FF masks to 0xFF, prints "ff" and becomes "0000FF", the same six-digit
 * uppercase form the swatch keys use.
 */
private fun hexOf(c: Color): String =
    java.lang.Integer.toHexString(c.toArgb() and 0xFFFFFF).uppercase().padStart(6, '0')

/**
 * An unparsable hex falls back to the first swatch's value, and ORing in 0xFF000000 forces full
 * alpha, so "4D8BFF" becomes the opaque colour 0xFF4D8BFF.
 */
private fun colorOf(hex: String): Color =
    Color((hex.toLongOrNull(16) ?: 0x35E0FFL) or 0xFF000000L)

/**
 * Android's HSV conversion returns hue in degrees from 0 up to 360; HueRing uses it to place the
 * thumb.
 */
private fun hueOf(c: Color): Float {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(c.toArgb(), hsv)
    return hsv[0]
}

// Hue at the angle of the touch point around the centre of a square of the given size.
private fun hueAt(offset: Offset, size: Float): Color {
    val c = size / 2f
    // atan2 gives -180..180 degrees, measured clockwise from the right because screen y grows
    // downward; a touch straight above the centre gives -90, which the next line turns into 270.
    val angle = Math.toDegrees(atan2((offset.y - c).toDouble(), (offset.x - c).toDouble())).toFloat()
    // Saturation 0.78 and value 1 match the wheel's own stops, so the picked colour is the one
    // drawn under the finger.
    return Color.hsv((angle + 360f) % 360f, 0.78f, 1f)
}

private fun commit(resolver: ContentResolver, accent: MutableState<String>, error: MutableState<Boolean>, hex: String) {
    // The shown accent changes before the write, so the UI keeps the chosen value even when Sys
    // reports failure; a false result turns on the error hint.
    accent.value = hex
    error.value = !Sys.setAccent(resolver, hex)
}

@Composable
fun LookPage(cfg: VantaConfig) {
    val ctx = LocalContext.current
    val resolver = ctx.contentResolver
    // Uppercasing makes the stored value compare equal to the uppercase swatch keys; without a
    // stored value the page starts on the first swatch.
    val accentHex = remember { mutableStateOf(Sys.themeValue(resolver, "accent_color")?.uppercase() ?: "35E0FF") }
    val accentError = remember { mutableStateOf(false) }

    Caption("Aura")
    // Each remember without keys reads cfg only on first composition, so changes made to cfg
    // elsewhere are not picked up while this page stays composed.
    val selectedAura = remember { mutableStateOf(cfg.aura().id) }
    for (row in VantaAuras.all.chunked(3)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            for (a in row) {
                AuraCard(a, selected = selectedAura.value == a.id, modifier = Modifier.weight(1f)) {
                    selectedAura.value = a.id
                    cfg.put("look.aura", a.id)
                    // Picking an aura also switches the accent to that aura's colour, with any
                    // leading '#' stripped to fit the six-digit form.
                    commit(resolver, accentHex, accentError, a.accentHex.removePrefix("#"))
                }
            }
        }
    }

    Caption("Glass")
    val glass = remember { mutableStateOf(cfg.get("look.glass", "frosted")) }
    Segments(listOf("clear" to "Clear", "frosted" to "Frosted", "deep" to "Deep", "solid" to "Solid"), glass.value) {
        glass.value = it; cfg.put("look.glass", it)
    }

    Caption("Wallpaper depth")
    val depth = remember { mutableStateOf(cfg.get("look.wall_depth", "parallax")) }
    Segments(listOf("flat" to "Flat", "parallax" to "Parallax", "deep" to "Deep"), depth.value) {
        depth.value = it; cfg.put("look.wall_depth", it)
    }

    Caption("Icon shape")
    val shape = remember { mutableStateOf(cfg.get("look.icon_shape", "squircle")) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for (s in listOf("squircle", "circle", "seed", "sharp"))
            // Chips and previews below take their colour from the live accent, so they follow
            // hue-ring drags before anything is committed.
            ShapeChip(s, selected = shape.value == s, accent = colorOf(accentHex.value), modifier = Modifier.weight(1f)) {
                shape.value = s; cfg.put("look.icon_shape", s)
            }
    }

    Caption("Always on")
    val ambient = remember { mutableStateOf(cfg.get("ambient.style", "weather")) }
    Segments(listOf("clock" to "Clock", "weather" to "Weather", "media" to "Media", "minimal" to "Minimal"), ambient.value) {
        ambient.value = it; cfg.put("ambient.style", it)
    }

    Caption("Accent")
    for (row in SWATCHES.chunked(4)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            for ((hex, name) in row) {
                Swatch(hex, name, selected = accentHex.value == hex) {
                    commit(resolver, accentHex, accentError, hex)
                }
            }
        }
    }
    // Dragging updates only the local accent for preview; the system write happens in the trailing
    // lambda.
    HueRing(accent = colorOf(accentHex.value), onPreview = { accentHex.value = hexOf(it) }) {
        commit(resolver, accentHex, accentError, hexOf(it))
    }
    if (accentError.value)
        Hint("Could not write the theme: this build lacks WRITE_SECURE_SETTINGS.", VantaTokens.danger)

    Caption("Lock clock")
    val clock = remember { mutableStateOf(cfg.get("lock.clock", "split")) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for (s in listOf("split", "stack", "mono")) {
            ClockPreview(s, selected = clock.value == s, accent = colorOf(accentHex.value), modifier = Modifier.weight(1f)) {
                clock.value = s; cfg.put("lock.clock", s)
            }
        }
    }

    Caption("Rail")
    val rail = remember { mutableStateOf(cfg.get("rail.style", "light")) }
    RailPreview(shown = rail.value == "light", accent = colorOf(accentHex.value))
    Segments(listOf("light" to "Light", "hidden" to "Hidden"), rail.value) {
        rail.value = it; cfg.put("rail.style", it)
    }

    Caption("Aurora intensity")
    // Intensity is stored as an integer percentage and shown as a 0..1 fraction; a stored 60
    // becomes 0.6.
    val intensity = remember { mutableFloatStateOf(cfg.getInt("aurora.intensity", 60) / 100f) }
    Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.weight(1f)) {
        // The second lambda only moves local state; the trailing one persists the percentage,
        // truncated, so 0.555 is saved as "55".
        LightSlider(intensity.floatValue, { intensity.floatValue = it }) {
            cfg.put("aurora.intensity", (intensity.floatValue * 100).toInt().toString())
        }
    }; VText("${(intensity.floatValue * 100).toInt()}", 15.sp, VantaTokens.edge, FontWeight.Medium, Modifier.width(44.dp).padding(start = 12.dp)) }

    Caption("Motion")
    val motion = remember { mutableFloatStateOf(Sys.animScale(resolver)) }
    val motionError = remember { mutableStateOf(false) }
    // The system scale snaps to the nearest preset for highlighting: 0.6 selects 0.5 (distance 0.1
    // against 0.15), 2.0 selects 1, and a tie such as 0.625 picks the earlier 0.5 because minBy
    // keeps the first minimum.
    val selectedMotion = listOf(0.5f, 0.75f, 1f).minBy { kotlin.math.abs(it - motion.floatValue) }
    Segments(listOf(0.5f to "Quick", 0.75f to "Vanta", 1f to "Relaxed"), selectedMotion) {
        // A choice updates the shown scale even if the write fails; the hint below appears only in
        // that case.
        motion.floatValue = it; motionError.value = !Sys.setAnimScale(resolver, it)
    }
    if (motionError.value) Hint("Could not write animation scales.", VantaTokens.danger)
}

@Composable
private fun AuraCard(a: Aura, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Progress springs between 0 and 1, driving the glow alpha (0.25 to 0.6) and the glass lift (0
    // to 0.8) together.
    val progress by animateFloatAsState(if (selected) 1f else 0f, vantaSpring(), label = "aura")
    Box(
        modifier.aspectRatio(1.1f).vantaPress(onClick = onClick)
            .vantaGlass(radius = VantaTokens.radiusChip, edge = if (selected) a.edge else a.edgeDim, lift = progress * 0.8f)
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The orb sits at 42% of the height, leaving the bottom of the card free for the
            // label.
            val center = Offset(size.width * 0.5f, size.height * 0.42f)
            val r = size.minDimension * 0.34f
            drawCircle(
                Brush.radialGradient(listOf(a.glow.copy(alpha = 0.25f + progress * 0.35f), Color.Transparent), center, radius = r * 1.6f),
                radius = r * 1.6f, center = center,
            )
            drawCircle(
                Brush.linearGradient(listOf(a.edge, a.violet), Offset(center.x - r, center.y - r), Offset(center.x + r, center.y + r)),
                radius = r * 0.55f, center = center,
            )
            // The thin outline shares the core's radius, so it rims the gradient disc rather than
            // the glow.
            drawCircle(a.ice.copy(alpha = 0.6f), radius = r * 0.55f, center = center, style = Stroke(1.5.dp.toPx()))
        }
        VText(a.label, 12.sp, if (selected) a.edge else VantaTokens.textDim, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun Swatch(hex: String, name: String, selected: Boolean, onClick: () -> Unit) {
    val color = colorOf(hex)
    // The ring and halo are drawn only while progress is above zero, so unselected swatches show
    // just the core disc.
    val progress by animateFloatAsState(if (selected) 1f else 0f, vantaSpring(), label = "swatch")
    Column(Modifier.vantaPress(onClick = onClick), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(58.dp)) {
            val r = size.minDimension / 2f
            if (progress > 0f) {
                drawCircle(color.copy(alpha = 0.18f * progress), radius = r)
                drawCircle(color, radius = r - 2.dp.toPx(), style = Stroke(2.dp.toPx() * progress))
            }
            // The core shrinks from 0.62r to 0.56r as the swatch is selected, opening a gap inside
            // the ring; on the 58dp canvas that is about 18dp down to 16.2dp.
            drawCircle(color, radius = r * (0.62f - progress * 0.06f))
        }
        VText(name, 12.sp, if (selected) VantaTokens.text else VantaTokens.textDim, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun HueRing(accent: Color, onPreview: (Color) -> Unit, onCommit: (Color) -> Unit) {
    // This holds the last dragged colour so drag end can commit it; it is seeded from the accent
    // only once.
    val current = remember { mutableStateOf(accent) }
    // Seven stops at 0, 60, ... 360 degrees, where 360 wraps to 0, so the sweep closes red to red
    // with no seam.
    val wheelColors = remember { (0..6).map { Color.hsv((it * 60f) % 360f, 0.78f, 1f) } }
    Box(Modifier.fillMaxWidth().padding(top = 18.dp), contentAlignment = Alignment.Center) {
        Canvas(
            Modifier.size(220.dp)
                .pointerInput(Unit) { detectTapGestures { onCommit(hueAt(it, size.width.toFloat())) } }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDrag = { change, _ ->
                            val c = hueAt(change.position, size.width.toFloat()); current.value = c; onPreview(c)
                        },
                        onDragEnd = { onCommit(current.value) },
                    )
                },
        ) {
            val c = size.width / 2f; val center = Offset(c, c)
            // The ring is inset by a full stroke width from the edge; at 220dp that gives c =
            // 110dp and radius 88dp, so the 22dp band spans 77dp to 99dp from the centre.
            val stroke = 22.dp.toPx(); val radius = c - stroke
            drawCircle(Brush.sweepGradient(wheelColors, center), radius = radius, center = center, style = Stroke(stroke))
            // The thumb is placed from the accent parameter, not from current, and the angle uses
            // the same clockwise-from-right frame as hueAt, so during a drag it follows the finger
            // through recomposition.
            val angle = Math.toRadians(hueOf(accent).toDouble()).toFloat()
            val thumb = Offset(center.x + cos(angle) * radius, center.y + sin(angle) * radius)
            drawCircle(Color.Black, radius = stroke * 0.62f, center = thumb)
            drawCircle(VantaTokens.text, radius = stroke * 0.62f, center = thumb, style = Stroke(2.5.dp.toPx()))
            drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.45f), Color.Transparent), center, radius = radius * 0.8f), radius = radius * 0.8f, center = center)
            drawCircle(accent, radius = radius * 0.3f, center = center)
        }
    }
}

@Composable
private fun ClockPreview(style: String, selected: Boolean, accent: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(modifier.aspectRatio(0.72f).vantaPress(onClick = onClick)
        .vantaGlass(radius = VantaTokens.radiusChip, edge = if (selected) accent else VantaTokens.edgeDim,
            lift = if (selected) 0.8f else 0f).padding(12.dp), contentAlignment = Alignment.TopStart) {
        // Any style other than "split" or "stack" falls through to the single-line preview.
        when (style) {
            "split" -> {
                VText("12", 34.sp, VantaTokens.text, FontWeight.Light, Modifier.align(Alignment.TopStart))
                Box(Modifier.align(Alignment.Center).fillMaxWidth().height(1.dp).background(accent.copy(alpha = 0.6f)))
                VText("45", 34.sp, accent, FontWeight.Light, Modifier.align(Alignment.BottomEnd))
            }
            "stack" -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                VText("12", 36.sp, VantaTokens.text, FontWeight.Medium)
                VText("45", 36.sp, accent, FontWeight.Medium)
            }
            else -> VText("12:45", 18.sp, VantaTokens.text, FontWeight.Light, Modifier.align(Alignment.Center), letterSpacing = 2.sp)
        }
        VText(style, 11.sp, if (selected) accent else VantaTokens.textDim, modifier = Modifier.align(Alignment.BottomStart).padding(top = 4.dp))
    }
}

@Composable
private fun RailPreview(shown: Boolean, accent: Color) {
    // Both lines stay on screen when the rail is hidden: the halo fades to nothing, while the rail
    // itself drops to 12% alpha instead of vanishing.
    val progress by animateFloatAsState(if (shown) 1f else 0f, vantaSpring(), label = "rail")
    Box(Modifier.fillMaxWidth().height(64.dp).padding(bottom = 10.dp).vantaGlass(VantaTokens.radiusChip),
        contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            // The rail sits 14dp above the bottom of the canvas and is centred horizontally at the
            // configured rail width.
            val y = size.height - 14.dp.toPx()
            val half = VantaTokens.railWidth.toPx() / 2f
            val cx = size.width / 2f
            drawLine(accent.copy(alpha = 0.25f * progress), Offset(cx - half, y), Offset(cx + half, y), 10.dp.toPx(), StrokeCap.Round)
            drawLine(accent.copy(alpha = 0.12f + 0.88f * progress), Offset(cx - half, y), Offset(cx + half, y), VantaTokens.railHeight.toPx(), StrokeCap.Round)
        }
    }
}

@Composable
private fun ShapeChip(shape: String, selected: Boolean, accent: Color, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.vantaPress(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(52.dp)) {
            // Unselected chips use the surface colour, so the shape alone is visible until one is
            // chosen.
            val color = if (selected) accent else VantaTokens.surfaceHi
            val s = size.minDimension
            val path = Path()
            when (shape) {
                "circle" -> path.addOval(Rect(0f, 0f, s, s))
                "sharp" -> path.addRoundRect(RoundRect(0f, 0f, s, s, s * 0.08f, s * 0.08f))
                "seed" -> {
                    // The seed outline runs from the top middle through a curve down to a sharp
                    // bottom-right corner, then along the bottom to the middle, and curves up
                    // through the left middle back to the start.
                    val m = s / 2f
                    path.moveTo(m, 0f); path.cubicTo(s, 0f, s, s * 0.5f, s, s)
                    path.lineTo(m, s); path.cubicTo(0f, s, 0f, s * 0.5f, 0f, m)
                    path.cubicTo(0f, 0f, s * 0.25f, 0f, m, 0f); path.close()
                }
                else -> path.addRoundRect(RoundRect(0f, 0f, s, s, s * 0.3f, s * 0.3f))
            }
            drawPath(path, color.copy(alpha = if (selected) 0.9f else 1f))
        }
        VText(shape, 11.sp, if (selected) accent else VantaTokens.textDim, modifier = Modifier.padding(top = 4.dp))
    }
}
