package com.example.sprintmeasurmentapp.data.model

/**
 * Dispositivo participante en una sesión.
 */
data class SessionDevice(
    val id: String,
    val name: String,
    val isCreator: Boolean
)
