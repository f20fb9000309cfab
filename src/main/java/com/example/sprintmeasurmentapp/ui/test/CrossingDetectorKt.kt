package com.example.sprintmeasurmentapp.ui.test

/** Default vertical line in normalized screen coordinates. */
const val FINISH_LINE_X: Float = 0.5f
/** Jitter band around the finish line; crossings are only recognized outside it. */
const val CROSSING_HYSTERESIS: Float = 0.02f
