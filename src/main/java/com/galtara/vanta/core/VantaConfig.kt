/*
 * Client side of the hub's ConfigProvider. Every value is a string stored under a key; the key
 * travels as the bare selection string, and writes go through insert with "k" and "v". Typed
 * readers fall back to the caller's default when a key is missing, NULL or unparsable. The
 * companion holds the provider URI and the ordered id lists behind the Home cards and Cover
 * panels, with idList / idSpec converting between those lists and their stored form.
 */
package com.galtara.vanta.core

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

class VantaConfig(context: Context) {

    private val resolver: ContentResolver = context.contentResolver

    companion object {
        // The authority ConfigProvider is declared with in the manifest.
        val URI: Uri = Uri.parse("content://com.galtara.vanta.hub.config")

        // Home stream cards and Cover panels, in their default order.
        val HOME_CARD_IDS = listOf("clock", "capsules", "zo", "media", "glance", "notifications")
        val COVER_PANEL_IDS = listOf("clock", "notifications", "media", "controls", "apps")

        // Stored for a list the user emptied, so it is not mistaken for "unset".
        private const val NONE = "-"

        /**
         * Enabled ids in order. Unset or blank gives every known id; NONE gives an empty list;
         * otherwise the comma-separated ids, unknown ones and repeats dropped.
         */
        fun idList(spec: String?, known: List<String>): List<String> {
            if (spec.isNullOrBlank()) return known
            if (spec.trim() == NONE) return emptyList()
            return spec.split(',').map { it.trim() }.filter { it in known }.distinct()
        }

        /** The stored form of [list]: comma-separated, or NONE when it is empty. */
        fun idSpec(list: List<String>): String =
            if (list.isEmpty()) NONE else list.distinct().joinToString(",")
    }

    /** The value under [key]; a missing key or a NULL value gives [def]. */
    fun get(key: String, def: String = ""): String =
        resolver.query(URI, null, key, null, null)?.use { c ->
            val i = c.getColumnIndex("v")
            if (i >= 0 && c.moveToFirst() && !c.isNull(i)) c.getString(i) else null
        } ?: def

    fun getInt(key: String, def: Int): Int = get(key).trim().toIntOrNull() ?: def

    // Booleans are stored as "true" / "false"; anything else gives def.
    fun getBool(key: String, def: Boolean): Boolean = when (get(key).trim()) {
        "true" -> true
        "false" -> false
        else -> def
    }

    fun put(key: String, value: String) {
        resolver.insert(URI, ContentValues().apply { put("k", key); put("v", value) })
    }

    /** Calls [block] on the main thread after every config write; the caller unregisters it. */
    fun observe(block: () -> Unit): ContentObserver {
        val obs = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = block()
        }
        resolver.registerContentObserver(URI, true, obs)
        return obs
    }

    // ---- Look: the inputs VantaTheme takes ------------------------------------

    /** The stored aura, or the first (default) one when unset or unknown. */
    fun aura(): Aura {
        val id = get("look.aura")
        return VantaAuras.all.firstOrNull { it.id == id } ?: VantaAuras.all.first()
    }

    fun glassSolid(): Boolean = get("look.glass", "frosted") == "solid"

    /** Glass fill amount, 0..1: clear < frosted (the default) < deep < solid. */
    fun glassFrost(): Float = when (get("look.glass", "frosted")) {
        "clear" -> 0.35f
        "deep" -> 0.85f
        "solid" -> 1f
        else -> 0.6f
    }
}
