/*
 * Draws the look settings page, covering aura mode, wallpaper accent swatches, motion and glass
 * intensity. At frost step 3 it also shows surface facing and tilt. Each control reads its current
 * value straight from VantaConfig and writes the user's choice back through the matching setter.
 * Slider and accent values are mirrored in remembered state so the screen updates as soon as they
 * change.
 */
package com.galtara.vanta.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Aura
import com.galtara.vanta.core.VantaConfig

@Composable
private fun LookPage(modifier: Modifier, config: VantaConfig) {
    val vt = VT.current
    val glass = vt.glassSolid
    configFacing()
    configFrosting()
    // This is seeded once from the config. After that it changes only through the slider, which
    // updates this state and the config together.
    val intensity = remember { mutableFloatStateOf(config.auraIntensity) }
    val accent = remember { mutableStateOf(hexOf(vt.preset.accent)) }
    val app = LocalContext.current
    // The flag passed here is true only while the aura is Wallpaper.
    val bitmap = rememberWallpaper(app, config.aura() == Aura.Wallpaper)

    Column(modifier.vantaScroll().padding(horizontal = 24.dp),
        Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.vanta_hub_look), color = Primary, style = VantaLabel,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
        SettingRow(stringResource(R.string.vanta_aura)) {
            // Labels are the lowercased enum names in declaration order, so a selected index maps
            // straight back through Aura.entries.
            SegmentedControl(Aura.entries.map { it.name.lowercase() }, Aura.entries.indexOf(config.aura()), {
                config.aura(Aura.entries[it])
            }, glass)
        }
        if (config.aura() == Aura.Wallpaper) {
            // The branches are checked in order. A loaded bitmap shows swatches; otherwise a black
            // onSurface shows the unavailable note, and anything else shows the prompt.
            when {
                bitmap != null -> WallpaperSwatches(Brushes.swatch(app, bitmap), accent.value) {
                    // A picked swatch is stored as hex in the local accent state, which is passed
                    // back into WallpaperSwatches.
                    accent.value = hexOf(it)
                }
                app.onSurface() == Color.Black -> Text(stringResource(R.string.vanta_aura_wallpaper_unavailable), color = OnSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
                else -> WallpaperPrompt()
            }
        }
        SettingRow(stringResource(R.string.vanta_motion)) {
            SegmentedControl(config.motionModes(app), config.motion(), { config.motion(it) }, glass)
        }
        SettingRow(stringResource(R.string.vanta_glass_intensity)) {
            SegmentedControl(config.frostCaps(app), config.frost(), { config.frost(it) }, glass)
        }
        // The facing and tilt rows appear only when frost is at index 3.
        if (config.frost() == 3) {
            HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = Outline)
            SettingRow(stringResource(R.string.vanta_surface_facing)) {
                Text(stringResource(facingName(config.facing())),
                    color = OnSurfaceVariant, modifier = Modifier.widthIn(max = 210.dp))
            }
            HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = Outline)
            // The title string is formatted with the current slider value, so it changes as the
            // slider moves.
            SettingRow(stringResource(R.string.vanta_surface_tilt, intensity.floatValue)) {
                LabeledSlider(label = null, value = intensity.floatValue, onChange = {
                    intensity.floatValue = it
                    config.tilt(it)
                })
            }
        }
    }
}
