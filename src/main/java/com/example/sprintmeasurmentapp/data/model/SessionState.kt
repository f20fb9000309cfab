package com.example.sprintmeasurmentapp.data.model

/**
 * Estado del ciclo de vida de una sesión.
 */
enum class SessionState {
    /**
     * Default state of a new SessionInfo when none is given.
     */
    READY,
    RACING,
    FINISHED;
}
