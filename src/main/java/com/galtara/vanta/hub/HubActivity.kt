/*
 * Hosts the hub screen. The activity reads the aura and glass settings from VantaConfig into
 * Compose state and keeps them current through a config observer. It then themes the Hub grid with
 * those values. Each observer is unregistered when its effect leaves composition.
 *
 * Builds a settings hub screen: a hero header and a two-column staggered grid of section tiles,
 * with a detail page that grows out of whichever tile is tapped. Hub owns the shared state: a
 * progress Animatable, the open section, and a map of each tile's bounds in root coordinates.
 * Tapping a tile sets the section and animates progress toward 1, and closing animates it back to
 * 0 before clearing the section. Expanded turns progress into position, size, corner radius and a
 * cross-fade from TileFace to Page. Tile summaries are rebuilt from config each time the config
 * observer fires.
 */
package com.galtara.vanta.hub

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTheme
import com.galtara.vanta.core.VantaTokens as T
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class HubActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status and navigation bars both use the dark style with transparent scrims, so
        // content draws behind them.
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        val config = VantaConfig(this)
        setContent {
            // The three theme inputs are held as state, so assigning them from the observer
            // recomposes VantaTheme. They start from the config's current values.
            val aura = remember { mutableStateOf(config.aura()) }
            val solid = remember { mutableStateOf(config.glassSolid()) }
            val frost = remember { mutableStateOf(config.glassFrost()) }
            // This effect is keyed on Unit, so the observer is registered once and removed only
            // when the setContent composition is disposed.
            DisposableEffect(Unit) {
                val observer = config.observe {
                    aura.value = config.aura()
                    solid.value = config.glassSolid()
                    frost.value = config.glassFrost()
                }
                onDispose { contentResolver.unregisterContentObserver(observer) }
            }
            VantaTheme(solid.value, aura.value, frost.value) {
                Hub(config)
            }
        }
    }
}

@Composable
fun Hub(config: VantaConfig) {
    // Counter bumped by the config observer; Hub reads it when calling summary, so each config
    // change recomposes the grid and re-reads every tile's text.
    var tick by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    DisposableEffect(config) {
        // Keyed on config, so a new config instance registers a fresh observer; the returned
        // observer is unregistered through the context's content resolver when the effect leaves
        // or its key changes.
        val obs = config.observe { tick++ }
        onDispose { ctx.contentResolver.unregisterContentObserver(obs) }
    }

    // progress: 0 = closed grid, 1 = full detail page
    val scope = rememberCoroutineScope()
    val progress = remember { Animatable(0f) }
    val open = remember { mutableStateOf<Section?>(null) }
    // Each tile overwrites its own entry on every layout pass, so the entry for the tapped tile
    // holds its latest on-screen bounds when the morph starts.
    val origins = remember { mutableStateMapOf<Section, Rect>() }

    // The order matters: open is cleared only after the spring reaches 0, so Expanded stays
    // composed while it shrinks; clearing first would drop the overlay at once.
    fun close() {
        scope.launch {
            progress.animateTo(0f, vantaSpring())
            open.value = null
        }
    }
    // Enabled only while a section is open, so Back on the plain grid falls through to the default
    // handling.
    BackHandler(open.value != null) { close() }

    // the cover section only applies to foldables
    val visible = remember {
        // Remembered without keys, so it is evaluated once per composition lifetime; either the
        // property being exactly "true" or the hinge-angle sensor feature marks the device as
        // foldable.
        val foldable = Hidden.sysProp("ro.vanta.foldable", "false") == "true" ||
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
        // Keeps the declaration order of Section; only COVER can be dropped.
        Section.entries.filter { it != Section.COVER || foldable }
    }

    // System bar insets are added to the grid's content padding so the first and last items can
    // scroll clear of the bars.
    val sb = WindowInsets.systemBars.asPaddingValues()
    Box(Modifier.fillMaxSize().background(T.bg)) {
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp,
                top = sb.calculateTopPadding() + 12.dp,
                bottom = sb.calculateBottomPadding() + 24.dp,
            ),
            verticalItemSpacing = 14.dp,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The hero spans both columns, so the tiles start below it.
            item(span = StaggeredGridItemSpan.FullLine) { Hero() }
            // Keys by section name so each item keeps its state across recompositions. onOpen sets
            // open at once while the spring starts, so Expanded appears at f near 0 over the tile
            // and grows from there.
            items(visible, key = { it.name }) { sec ->
                Tile(
                    section = sec,
                    summary = summary(sec, config, tick),
                    modifier = Modifier.onGloballyPositioned { origins[sec] = it.boundsInRoot() },
                    onOpen = {
                        scope.launch { progress.animateTo(1f, vantaSpring()) }
                        open.value = sec
                    },
                )
            }
        }

        // morph from the tile's last reported bounds
        val active = open.value
        // Drawn after the grid inside the same Box, so it stacks on top; it reads progress.value,
        // so it recomposes on every animation frame.
        if (active != null) {
            Expanded(
                section = active,
                rect = origins[active] ?: Rect.Zero,
                f = progress.value,
                config = config,
                summary = summary(active, config, tick),
                onClose = { close() },
            )
        }
    }
}

@Composable
fun Hero() {
    val ctx = LocalContext.current
    // Read once; falls back to "Vanta" when Sys.deviceName returns null.
    val name = remember {
        Sys.deviceName(ctx.contentResolver) ?: "Vanta"
    }
    // Read once, with "dev" as the default when the property is unset.
    val ver = remember { Hidden.sysProp("ro.vanta.version", "dev") }
    Column(
        Modifier.fillMaxWidth()
            .padding(start = 6.dp, top = 36.dp, bottom = 22.dp)
            .drawBehind {
                // soft glow behind the title
                drawCircle(
                    Brush.radialGradient(
                        listOf(T.glow.copy(alpha = 0.22f), Color.Transparent),
                        Offset(size.width * 0.18f, size.height * 0.35f),
                        size.width * 0.55f,
                    ),
                    radius = size.width * 0.55f,
                    center = Offset(size.width * 0.18f, size.height * 0.35f),
                )
            },
    ) {
        VText("Vanta", 64.sp, T.text, weight = FontWeight.Light, letterSpacing = (-1.5).sp)
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 7dp dot filled with the edge colour, set before the device name.
            Box(
                Modifier.size(7.dp).drawBehind { drawCircle(T.edge) },
            )
            Spacer(Modifier.width(10.dp))
            VText(name, 15.sp, T.textDim)
        }
        // Version chip: glass background with inner padding, showing e.g. "Vanta dev" when the
        // property is unset.
        Box(
            Modifier.padding(top = 16.dp)
                .vantaGlass(T.radiusChip)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) {
            VText("Vanta $ver", 12.sp, T.edge, weight = FontWeight.Medium, letterSpacing = 0.8.sp)
        }
    }
}

@Composable
fun Tile(section: Section, summary: String, modifier: Modifier, onOpen: () -> Unit) {
    // The tile height comes from section.height in dp, which gives the staggered grid its uneven
    // rows; the LOOK tile alone passes edge = 0.5f to vantaGlass.
    Box(
        modifier.fillMaxWidth()
            .height(section.height.dp)
            .vantaPress(onClick = onOpen)
            .vantaGlass(edge = if (section == Section.LOOK) 0.5f else 0f),
    ) { TileFace(section, summary) }
}

@Composable
private fun TileFace(section: Section, summary: String) {
    // Shared by Tile and Expanded, so the morph starts from exactly the face shown in the grid.
    Column(Modifier.fillMaxSize().padding(18.dp)) {
        Canvas(Modifier.size(40.dp)) { glyph(section) }
        // The weighted spacer pushes title and summary to the bottom of the tile whatever its
        // height.
        Spacer(Modifier.weight(1f))
        VText(section.title, 20.sp, weight = FontWeight.Medium)
        VText(
            summary,
            13.sp,
            T.textDim,
            modifier = Modifier.padding(top = 4.dp),
            maxLines = 2,
        )
    }
}

/**
 * Every coordinate, including y, is a fraction of size.width, so the glyphs assume a square canvas
 * such as the 40dp one in TileFace.
 */
private fun DrawScope.glyph(s: Section) {
    val ink = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    val c = T.edge
    when (s) {
        // The sweep gradient starts and ends on the edge colour, so there is no visible seam where
        // it wraps.
        Section.LOOK -> {
            // aperture ring with a focal centre
            drawCircle(
                Brush.sweepGradient(
                    listOf(c, Color(0xFF7C5CFF), Color(0xFFFF4D8D), Color(0xFFFFC24D), c),
                    center = Offset(size.width / 2, size.width / 2),
                ),
                radius = size.width * 0.42f,
                center = Offset(size.width / 2, size.width / 2),
                style = Stroke(width = 4.dp.toPx()),
            )
            // A filled dot of radius 0.14 × width; on the 40dp canvas that is a 5.6dp radius.
            drawCircle(c, radius = size.width * 0.14f, center = Offset(size.width / 2, size.width / 2))
        }
        // A faint disc of radius 0.46 × width under a solid one of radius 0.26 × width.
        Section.ASSISTANT -> {
            drawCircle(c.copy(alpha = 0.25f), radius = size.width * 0.46f, center = Offset(size.width / 2, size.width / 2))
            drawCircle(c, radius = size.width * 0.26f, center = Offset(size.width / 2, size.width / 2))
        }
        Section.HOME -> {
            // two stacked frames
            drawRoundRect(c.copy(alpha = 0.4f), topLeft = Offset(size.width * .16f, size.width * .06f), size = Size(size.width * .68f, size.width * .34f), cornerRadius = CornerRadius(6.dp.toPx()), style = ink)
            // The lower frame is wider than the upper one (0.84 against 0.68 of the width), so the
            // two read as stacked.
            drawRoundRect(c, topLeft = Offset(size.width * .08f, size.width * .52f), size = Size(size.width * .84f, size.width * .40f), cornerRadius = CornerRadius(6.dp.toPx()), style = ink)
        }
        Section.COVER -> {
            // screen frame with an arc inside
            drawRoundRect(c.copy(alpha = 0.35f), topLeft = Offset(size.width * .12f, size.width * .12f), size = Size(size.width * .76f, size.width * .76f), cornerRadius = CornerRadius(10.dp.toPx()), style = ink)
            // The sweep starts at -90°, the top of the circle, and runs 250° clockwise with
            // useCenter false, which leaves an open arc instead of a pie slice.
            drawArc(c, -90f, 250f, false, topLeft = Offset(size.width * .30f, size.width * .30f), size = Size(size.width * .40f, size.width * .40f), style = ink)
        }
        Section.EDGE -> {
            // A tall frame in the left part of the canvas, with a thicker 4dp bar beside it at
            // 0.86 of the width.
            drawRoundRect(c.copy(alpha = 0.3f), topLeft = Offset(size.width * .1f, size.width * .05f), size = Size(size.width * .6f, size.width * .9f), cornerRadius = CornerRadius(6.dp.toPx()), style = ink)
            drawLine(c, Offset(size.width * .86f, size.width * .25f), Offset(size.width * .86f, size.width * .75f), strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
        }
        Section.GLASSES -> {
            val midY = size.width / 2
            // Both lenses have radius 0.2 × width, centred at 0.26 and 0.74, so their inner edges
            // sit at 0.46 and 0.54, exactly where the bridge line starts and ends.
            drawCircle(c, size.width * .2f, Offset(size.width * .26f, midY), style = ink)
            drawCircle(c, size.width * .2f, Offset(size.width * .74f, midY), style = ink)
            drawLine(c, Offset(size.width * .46f, midY), Offset(size.width * .54f, midY), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        }
        Section.DEVELOPER -> {
            // Two lines form a left chevron meeting at (0.12, 0.5), the next two a mirrored one at
            // (0.88, 0.5), and the last a dimmed slash between them.
            drawLine(c, Offset(size.width * .38f, size.width * .25f), Offset(size.width * .12f, size.width * .5f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(c, Offset(size.width * .12f, size.width * .5f), Offset(size.width * .38f, size.width * .75f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(c, Offset(size.width * .62f, size.width * .25f), Offset(size.width * .88f, size.width * .5f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(c, Offset(size.width * .88f, size.width * .5f), Offset(size.width * .62f, size.width * .75f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(c.copy(alpha = 0.5f), Offset(size.width * .56f, size.width * .18f), Offset(size.width * .44f, size.width * .82f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        }
        Section.ABOUT -> {
            // The ring has radius 0.4 around the centre, so its top lies at 0.5 − 0.4 = 0.1, where
            // the dot is placed.
            drawCircle(c, size.width * .4f, Offset(size.width / 2, size.width / 2), style = ink)
            drawCircle(c, radius = size.width * .07f, center = Offset(size.width / 2, size.width * .1f))
        }
    }
}

// Morphs a tile's bounds into the full-screen page as f goes from 0 to 1.
@Composable
private fun Expanded(
    section: Section,
    rect: Rect,
    f: Float,
    config: VantaConfig,
    summary: String,
    onClose: () -> Unit,
) {
    // Constraints give the full pixel size, the target of the morph.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val dens = LocalDensity.current
        val fullW = constraints.maxWidth.toFloat()
        val fullH = constraints.maxHeight.toFloat()
        // Position and size are linear in f: with a tile at left 200px and 180px wide on a 1080px
        // screen, f = 0.5 gives left 100px and width 180 + 900 × 0.5 = 630px. When no bounds were
        // recorded, Rect.Zero makes the page grow from the top-left corner, and the 1px floor on
        // width and height keeps the size positive.
        val left = rect.left * (1f - f)
        val top = rect.top * (1f - f)
        val w = (rect.width + (fullW - rect.width) * f).coerceAtLeast(1f)
        val h = (rect.height + (fullH - rect.height) * f).coerceAtLeast(1f)
        // Opacity and the radius lerp use f clamped to 0..1, so they stay in range even when f is
        // not.
        val clamped = f.coerceIn(0f, 1f)
        // Full-screen backdrop in the hub background colour that fades in with the morph and
        // covers the grid.
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer { alpha = clamped }
                .background(T.bg),
        )
        // The offset lambda works in pixels while requiredSize converts pixels back to dp, and
        // requiredSize ignores the parent's constraints; the corner radius moves from card to
        // sheet and the edge value from 1 to 0.
        Box(
            Modifier.offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .requiredSize(with(dens) { w.toDp() }, with(dens) { h.toDp() })
                .vantaGlass(
                    lerp(T.radiusCard, T.radiusSheet, clamped),
                    edge = 1f - clamped,
                ),
        ) {
            // the tile face fades out over the first third of the morph
            Box(Modifier.graphicsLayer { alpha = (1f - clamped * 3f).coerceIn(0f, 1f) }) {
                // Tile face opacity is 1 − 3·clamped: at clamped = 0.2 it is 0.4, and it reaches 0
                // from clamped = 1/3.
                TileFace(section, summary)
            }
            // the page is laid out at full size and fades in after that
            Box(
                Modifier.wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(with(dens) { fullW.toDp() }, with(dens) { fullH.toDp() })
                    .graphicsLayer { alpha = ((clamped - 0.3f) / 0.7f).coerceIn(0f, 1f) },
            ) {
                // Laid out at full screen size with unbounded wrapping, so the page keeps its
                // final layout while the box grows; opacity is (clamped − 0.3) / 0.7, so 0 until
                // clamped = 0.3, 0.5 at clamped = 0.65 and 1 at clamped = 1.
                Page(section, config, onClose)
            }
        }
    }
}

@Composable
private fun Page(section: Section, config: VantaConfig, onClose: () -> Unit) {
    val sb = WindowInsets.systemBars.asPaddingValues()
    // imePadding comes before the scroll, so the keyboard shrinks the scrolling area instead of
    // covering it; the padding includes the system bar insets.
    Column(
        Modifier.fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(
                start = 22.dp, end = 22.dp,
                top = sb.calculateTopPadding() + 12.dp,
                bottom = sb.calculateBottomPadding() + 32.dp,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back orb calls the same onClose as the Back handler, so both run the closing
            // animation.
            Box(
                Modifier.size(44.dp)
                    .vantaPress(onClick = onClose)
                    .vantaGlass(T.radiusOrb),
                contentAlignment = Alignment.Center,
            ) { Chevron(pointLeft = true) }
            Spacer(Modifier.width(16.dp))
            VText(section.title, 30.sp, weight = FontWeight.Light)
        }
        Spacer(Modifier.height(8.dp))
        // Exhaustive over Section; the last three pages take no config.
        when (section) {
            Section.LOOK -> LookPage(config)
            Section.ASSISTANT -> AssistantPage(config)
            Section.HOME -> HomePage(config)
            Section.COVER -> CoverPage(config)
            Section.EDGE -> EdgePage(config)
            Section.GLASSES -> GlassesPage()
            Section.DEVELOPER -> DeveloperPage()
            Section.ABOUT -> AboutPage()
        }
    }
}

// one-line summary shown on each tile, derived from config keys
fun summary(s: Section, cfg: VantaConfig, tick: Int): String = when (s) {
    // Every read supplies a default, so a missing key gives e.g. "Clock split · aurora 60%".
    Section.LOOK -> "Clock ${cfg.get("lock.clock", "split")} · aurora ${cfg.getInt("aurora.intensity", 60)}%"
    Section.ASSISTANT -> when {
        // An empty key is checked first, so an unpaired assistant shows "Not paired" whatever the
        // provider; otherwise the provider check comes next, and last the model name, falling back
        // to the generic label when the model is empty.
        cfg.get("ai.api_key").isEmpty() -> "Not paired"
        cfg.get("ai.provider", "openai") == "zo" -> "Zo"
        else -> cfg.get("ai.model").ifEmpty { "OpenAI-compatible" }
    }
    // Only the first character is capitalised: with defaults this reads "Hero clock · 4-app dock".
    Section.HOME -> "${cfg.get("home.clock_style", "hero").replaceFirstChar { it.uppercase() }} clock · ${cfg.getInt("home.dock_slots", 4)}-app dock"
    // The panel count is the size of the list VantaConfig.idList returns for the stored value and
    // the known cover panel ids.
    Section.COVER -> "${VantaConfig.idList(cfg.get("cover.panels"), VantaConfig.COVER_PANEL_IDS).size} panels · ${cfg.get("cover.clock", "split")} clock"
    // Enabled by default with the right side, so an empty config shows "On · right".
    Section.EDGE -> if (cfg.getBool("edge.enabled", true)) "On · ${cfg.get("edge.side", "right")}" else "Off"
    Section.GLASSES -> "External display"
    Section.DEVELOPER -> "ADB, wireless debugging, taps, animations"
    // Built only from device build fields, not from config.
    Section.ABOUT -> "${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
}
