/*
 * Reads system properties reflectively; any failure yields the caller's default, so callers never
 * see an exception.
 */
package com.galtara.vanta.hub

/** Reads system properties through the hidden SystemProperties API, falling back to [def] on any failure. */
object Hidden {
    fun sysProp(key: String, def: String): String = try {
        val cls = Class.forName("android.os.SystemProperties")
        cls.getMethod("get", String::class.java, String::class.java).invoke(null, key, def) as String
    } catch (t: Throwable) { def }
}
