package com.example.sprintmeasurmentapp.data.settings

/** Available ML Kit Pose Detection model variants. */
enum class PoseModel(val label: String) {
    /** Default model. */
    MLKIT("ML Kit Pose (default)"),

    /** Accurate model. */
    ACCURATE("ML Kit Pose (accurate)"),
}
