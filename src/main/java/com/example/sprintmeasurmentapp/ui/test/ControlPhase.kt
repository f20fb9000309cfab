package com.example.sprintmeasurmentapp.ui.test

/**
 * Runtime phase of the test, spanning both setup and the race.
 */
sealed interface ControlPhase {
    /**
     * Phases are singletons, so compare them with == or `is` in a when.
     */
    data object Idle : ControlPhase
    data object Armed : ControlPhase
    data object Racing : ControlPhase
    data object Finished : ControlPhase
    data object Counting : ControlPhase
}
