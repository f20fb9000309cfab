package com.example.sprintmeasurmentapp.data.model

/**
 * Configuración de una sesión.
 */
data class SessionConfig(
    val distance: Float,
    val estimatedTime: Float,
    val preparationTime: Float
)
