/*
 * Hosts the hub screen. The activity reads the aura and glass settings from VantaConfig into
 * Compose state and keeps them current through a config observer. It then themes the Hub grid with
 * those values. Hub lays out one tile per Section in a two-column staggered grid and records each
 * tile's bounds in root coordinates. When a tile is tapped, Hub marks that section open, hides its
 * tile and springs a progress value from 0 to 1. Each observer is unregistered when its effect
 * leaves composition.
 */
package com.galtara.vanta.hub

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTheme
import com.galtara.vanta.core.vantaSpring
import kotlinx.coroutines.launch

class HubActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status and navigation bars both use the dark style with transparent scrims, so
        // content draws behind them.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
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
                val disposable = config.observe {
                    aura.value = config.aura()
                    solid.value = config.glassSolid()
                    frost.value = config.glassFrost()
                }
                onDispose { contentResolver.unregisterContentObserver(disposable) }
            }
            VantaTheme(solid.value, aura.value, frost.value) {
                Hub(config)
            }
        }
    }
}

@Composable
fun Hub(cfg: VantaConfig) {
    // This holds the section whose tile is currently open. Null means none, and a tap is accepted
    // only while it is null.
    var open by remember { mutableStateOf<Section?>(null) }
    // This value is passed into summary() only so that those calls see a changed argument and run
    // again after a config change.
    var tick by remember { mutableIntStateOf(0) }
    // Each entry is overwritten on every layout pass of its tile.
    val bounds = remember { mutableStateMapOf<Section, Rect>() }
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val resolver = LocalContext.current.contentResolver

    // Bumps the tick on every config change so the tile summaries are recomputed.
    DisposableEffect(cfg) {
        val observer = cfg.observe { tick++ }
        onDispose { resolver.unregisterContentObserver(observer) }
    }

    LazyVerticalStaggeredGrid(StaggeredGridCells.Fixed(2), Modifier.fillMaxSize()) {
        // Keying by enum name keeps each tile's identity and bounds entry stable. SingleLane
        // places each tile in one of the two columns.
        items(Section.entries, key = { it.name }, span = { StaggeredGridItemSpan.SingleLane }) { s ->
            Tile(
                s,
                summary(s, cfg, tick),
                Modifier
                    .onGloballyPositioned { bounds[s] = it.boundsInRoot() }
                    .alpha(if (open == s) 0f else 1f)
            ) {
                // Taps are ignored while a section is open, so a second tile cannot start opening
                // on top of the first.
                if (open == null) {
                    open = s
                    scope.launch {
                        // Snapping first makes every opening spring from 0, even if an earlier
                        // animation stopped partway.
                        progress.snapTo(0f)
                        progress.animateTo(1f, vantaSpring())
                    }
                }
            }
        }
    }
}

@Composable
fun Tile(s: Section, summary: String?, modifier: Modifier, onOpen: () -> Unit) {
    // The press modifier handles the tap, so glass is told not to be pressable itself. Padding
    // comes last so it insets the content inside the glass.
    Column(
        modifier
            .fillMaxSize()
            .vantaPress(onClick = onOpen)
            .glass(color = Primary, solid = VT.current.glassSolid, cornerRadius = 20.dp, pressable = false)
            .padding(20.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Icon(s.icon, null, tint = Primary, modifier = Modifier.size(28.dp))
        Column {
            Text(s.title, color = OnSurface, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            // With no summary, the section's fixed subtitle is shown instead, capped at two lines.
            Text(summary ?: s.subtitle, color = OnSurfaceVariant, fontSize = 13.sp, maxLines = 2)
        }
    }
}
