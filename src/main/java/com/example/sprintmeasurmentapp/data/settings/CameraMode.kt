package com.example.sprintmeasurmentapp.data.settings

/**
 * The label is display text only; settings persist the constant name instead.
 */
enum class CameraMode(val label: String) {
    /** Standard 1× field of view. */
    NORMAL("Normal (1.0×)"),

    /** Wide-angle view. */
    WIDE("Wide angle"),
}
