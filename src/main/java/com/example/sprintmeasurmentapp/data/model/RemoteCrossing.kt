package com.example.sprintmeasurmentapp.data.model

/**
 * Representa un cruce registrado por otro dispositivo de la sesión.
 */
data class RemoteCrossing(
    val id: Long,
    val elapsedMs: Double,
    val deviceId: String,
    val deviceName: String
)
