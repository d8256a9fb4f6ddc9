/*
 * Builds device, software and hardware lists of title/value rows, fresh on every call. Values come
 * from Build constants, system properties read through Hidden, sysfs files, system services and
 * the sticky battery broadcast. Private helpers format single values, and most probes that can
 * fail fall back to a placeholder or another source rather than failing the list.
 */
package com.galtara.vanta.hub

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.view.Display
import java.io.File
import java.util.Locale

/** Device, software and hardware rows, as title/value pairs. */
object DeviceInfo {

    data class Row(val title: String, val value: String)

    fun device(c: Context): List<Row> {
        // Falls back to Build.MODEL when Sys.deviceName returns null.
        val name = Sys.deviceName(c.contentResolver) ?: Build.MODEL
        // Only the first character is uppercased, e.g. google becomes Google.
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val chip = run {
            // Blank and unknown entries are dropped; if none remain, Build.HARDWARE is used,
            // otherwise e.g. Qualcomm and SM8650 join as Qualcomm SM8650.
            val soc = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                .filter { it.isNotBlank() && it != "unknown" }
            if (soc.isNotEmpty()) soc.joinToString(" ") else Build.HARDWARE
        }
        return listOf(
            Row("Device name", name),
            Row("Model", "$maker ${Build.MODEL}"),
            Row("Codename", Build.DEVICE),
            Row("Chipset", chip)
        )
    }

    fun software(c: Context): List<Row> {
        // Only the exact string true counts; any other value, or the default, reads as not
        // included.
        fun gapps(): String =
            if (Hidden.sysProp("ro.vanta.gapps", "false") == "true") "Built in" else "Not included"

        return listOf(
            Row("Vanta", Hidden.sysProp("ro.vanta.version", "dev")),
            Row("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"),
            Row("Security patch", Build.VERSION.SECURITY_PATCH),
            Row("LineageOS base", Hidden.sysProp("ro.lineage.version", "24.0")),
            Row("Build number", Build.DISPLAY),
            Row("Build type", Build.TYPE),
            Row("Kernel", System.getProperty("os.version") ?: "unknown"),
            Row("Baseband", Build.getRadioVersion()?.takeIf { it.isNotBlank() } ?: "none"),
            Row("SELinux", selinux()),
            Row("Google services", gapps()),
            Row("Uptime", uptime())
        )
    }

    fun hardware(c: Context): List<Row> {
        val out = mutableListOf<Row>()
        val cores = Runtime.getRuntime().availableProcessors()
        out += Row("CPU", run {
            val mhz = cpuMaxMhz()
            // MHz divided by 1000 gives GHz, e.g. 3187 shows as 3.19 GHz; Locale.ROOT keeps the
            // dot separator. A 0 result, meaning no readable node, omits the frequency.
            if (mhz > 0) "$cores cores · up to ${String.format(Locale.ROOT, "%.2f", mhz / 1000.0)} GHz"
            else "$cores cores"
        })

        val mi = ActivityManager.MemoryInfo()
        // If the service is missing, mi keeps its zero fields and both values print as 0.0 GB.
        c.getSystemService(ActivityManager::class.java)?.getMemoryInfo(mi)
        out += Row("Memory", "${gb(mi.totalMem)} · ${gb(mi.availMem)} free")

        // Measures the data partition, not removable storage.
        val stat = StatFs(Environment.getDataDirectory().path)
        out += Row("Storage", "${gb(stat.totalBytes)} · ${gb(stat.availableBytes)} free")

        // Internal panels plus the default display, disabled ones included where supported.
        val dm = c.getSystemService(DisplayManager::class.java)!!
        // The category string asks for disabled displays too; if the call throws, the default
        // display list is used.
        val panels = try {
            dm.getDisplays("android.hardware.display.category.ALL_INCLUDING_DISABLED")
        } catch (e: Exception) {
            dm.displays
        }
        val relevant = panels.filter { internal(it) || it.displayId == Display.DEFAULT_DISPLAY }
        // With several matching displays, the first is labelled Main and every later one Cover, so
        // the labels follow DisplayManager's order.
        relevant.forEachIndexed { i, d ->
            val label = if (relevant.size > 1) {
                if (i == 0) "Main display" else "Cover display"
            } else "Display"
            out += display(d, label)
        }

        out += Row("Density", "${c.resources.displayMetrics.densityDpi} dpi")

        // Battery, from the sticky battery broadcast.
        val b = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (b != null) {
            // Level is scaled to percent, e.g. 45 of 50 gives 90; the scale is forced to at least
            // 1 so a zero cannot divide.
            val lvl = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                b.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
            val health = when (b.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over voltage"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheating"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
                BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
                else -> "Unknown"
            }
            // The extra is in tenths of a degree, so 312 becomes 31.2.
            val temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
            // The -1 default omits the cycles part when the extra is absent.
            val cycles = b.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1)
            out += Row("Battery",
                "$lvl% · $health · ${String.format(Locale.ROOT, "%.1f", temp)} °C" +
                    (if (cycles >= 0) " · $cycles cycles" else ""))
        }
        return out
    }

    private fun selinux(): String {
        return try {
            val cls = Class.forName("android.os.SELinux")
            // Comparing with != true treats both false and a null result as disabled.
            if (cls.getMethod("isSELinuxEnabled").invoke(null) != true) "Disabled"
            else if (cls.getMethod("isSELinuxEnforced").invoke(null) == true) "Enforcing"
            else "Permissive"
        } catch (t: Throwable) { "Unknown" }
    }

    /** Physical resolution of the current mode and the distinct refresh rates of all modes. */
    private fun display(d: Display, label: String): Row {
        val mode = d.mode
        // Rates are truncated to whole numbers, then deduplicated and sorted, e.g. 120.0, 60.0,
        // 60.0 shows as 60/120.
        val rates = d.supportedModes.map { it.refreshRate.toInt() }.distinct().sorted()
        return Row(label, "${mode.physicalWidth} x ${mode.physicalHeight} · ${rates.joinToString("/")} Hz")
    }

    // Display.getType() is hidden; 1 is the internal display type.
    private fun internal(d: Display): Boolean = try {
        // The reflective result is compared with 1; any failure counts as not internal, leaving
        // only the default display.
        Display::class.java.getMethod("getType").invoke(d) == 1
    } catch (t: Throwable) { false }

    /** Largest cpu max-frequency across cores. */
    private fun cpuMaxMhz(): Int {
        var best = 0
        for (i in 0 until Runtime.getRuntime().availableProcessors()) {
            // A missing or unreadable node counts as 0, so the maximum comes from the cores that
            // can be read.
            val mhz = try {
                File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                    .readText().trim().toInt() / 1000   // the node is in kHz
            } catch (e: Exception) { 0 }
            if (mhz > best) best = mhz
        }
        return best
    }

    private fun uptime(): String {
        // Whole minutes since boot, e.g. 1500 shows as 1 d 1 h and 135 as 2 h 15 min.
        val min = SystemClock.elapsedRealtime() / 60000
        return if (min >= 60 * 24) "${min / 1440} d ${(min / 60) % 24} h"
               else "${min / 60} h ${min % 60} min"
    }

    /** Decimal gigabytes. */
    private fun gb(b: Long) = String.format(Locale.ROOT, "%.1f GB", b / 1_000_000_000.0)
}
