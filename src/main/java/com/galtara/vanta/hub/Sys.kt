/*
 * Reads and writes Android system settings through a ContentResolver: the theme overlay JSON in
 * Secure settings, plus animation scales, freeform and desktop flags, and the device name in
 * Global settings. Theme writes read the whole JSON, merge in keys under PREFIX, and write the
 * full string back. Every write goes through guard.
 */
package com.galtara.vanta.hub

import android.content.ContentResolver
import android.provider.Settings

import org.json.JSONException
import org.json.JSONObject

// Thin Settings helpers. Writes return false when the caller lacks the permission.
object Sys {
    const val THEME_KEY = "theme_customization_overlay_packages"
    const val PREFIX = "android.theme.customization."

    // Adds the given pairs, prefixed, to the theme JSON; unreadable input starts from an empty object.
    fun mergeTheme(current: String?, pairs: Map<String, String>): String {
        // A null setting parses as an empty object. Keys not in pairs are kept, and matching keys
        // are overwritten.
        val obj = try { JSONObject(current ?: "{}") } catch (e: JSONException) { JSONObject() }
        pairs.forEach { (k, v) -> obj.put("$PREFIX$k", v) }
        return obj.toString()
    }

    /**
     * Returns null when the setting is missing, the key is absent or the stored value is empty,
     * because optString gives "" in those cases.
     */
    fun themeValue(r: ContentResolver, key: String): String? = try {
        JSONObject(Settings.Secure.getString(r, THEME_KEY) ?: "{}")
            .optString("$PREFIX$key").ifEmpty { null }
    } catch (e: JSONException) { null }

    /**
     * The same hex is stored as both system_palette and accent_color, with color_source set to
     * preset.
     */
    fun setAccent(r: ContentResolver, hex: String) = guard {
        Settings.Secure.putString(
            r, THEME_KEY,
            mergeTheme(
                Settings.Secure.getString(r, THEME_KEY),
                mapOf(
                    "color_source" to "preset",
                    "system_palette" to hex,
                    "accent_color" to hex,
                )
            )
        )
    }

    val ANIM_KEYS = listOf(
        Settings.Global.WINDOW_ANIMATION_SCALE, Settings.Global.TRANSITION_ANIMATION_SCALE,
        Settings.Global.ANIMATOR_DURATION_SCALE
    )

    /**
     * Only the first key is read, because setAnimScale writes the same value to all three.
     * Defaults to 1f when unset.
     */
    fun animScale(r: ContentResolver) = Settings.Global.getFloat(r, ANIM_KEYS[0], 1f)
    fun setAnimScale(r: ContentResolver, s: Float) = guard {
        // If a later put throws, the earlier keys stay written and the result is false.
        ANIM_KEYS.forEach { Settings.Global.putFloat(r, it, s) }
        true
    }

    const val FREEFORM = "enable_freeform_support"
    const val FORCE_DESKTOP_EXTERNAL = "force_desktop_mode_on_external_displays"

    /**
     * Any nonzero value counts as on. A missing key counts as off.
     */
    fun globalOn(r: ContentResolver, key: String) = Settings.Global.getInt(r, key, 0) != 0
    fun setGlobal(r: ContentResolver, key: String, on: Boolean) = guard {
        Settings.Global.putInt(r, key, if (on) 1 else 0)
    }

    fun deviceName(r: ContentResolver): String? = Settings.Global.getString(r, Settings.Global.DEVICE_NAME)

    /**
     * Only SecurityException is caught. Any other exception propagates to the caller.
     */
    private inline fun guard(f: () -> Boolean): Boolean =
        try { f() } catch (e: SecurityException) { false }
}
