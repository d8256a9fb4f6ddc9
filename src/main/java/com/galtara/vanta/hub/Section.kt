/*
 * Lists the hub's sections in display order, each with a title, a one-line blurb and an integer
 * height.
 */
package com.galtara.vanta.hub

/**
 * Declaration order fixes each entry's ordinal and its position in entries.
 */
enum class Section(val title: String, val blurb: String, val height: Int) {
    LOOK("Look", "Aura, glass, icons, always-on, clock, rail, motion", 232),
    ASSISTANT("Assistant", "Bring your own AI", 188),
    HOME("Home", "Stream, clock, dock, gestures, drawer", 164),
    COVER("Cover screen", "The outer panel when folded", 176),
    EDGE("Edge", "Side panel", 196),
    GLASSES("Glasses", "Desktop windowing", 176),
    DEVELOPER("Developer", "USB and wireless debugging, animations", 164),
    ABOUT("About this phone", "Device, software, hardware", 150),
}
