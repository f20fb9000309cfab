package com.example.sprintmeasurmentapp.data.settings

/** How the race start is triggered. */
enum class StartMode(val label: String) {
    /** Press 「Start」 → countdown before the clock starts. */
    COUNTDOWN("Button + countdown"),
    /** Press 「Start」 → clock starts without a countdown. */
    BUTTON("Button (no countdown)"),
    /** Start at the first line cross. */
    LINE_CROSS("First line cross"),
    /** Start on a detected loud sound. */
    SOUND_DETECT("Loud sound detection"),
}
