package com.example.sprintmeasurmentapp.data.model

/**
 * Datos que identifican a una sesión activa y su configuración.
 */
data class SessionInfo(
    val sessionId: String,
    val config: SessionConfig,
    val runId: Long = 1L,
    // Identidad propia en la sesión
    val myDeviceId: String? = null,
    val myDeviceName: String? = null,
    val isCreator: Boolean = false,
    // Lista de dispositivos de la sesión
    val devices: List<SessionDevice> = emptyList(),
    // Estado de la sesión
    val state: SessionState = SessionState.READY,
    // Marca de tiempo de inicio según el reloj del servidor
    val tStartServer: Long? = null,
    // Cruces acumulados de los dispositivos remotos
    val crossings: List<RemoteCrossing> = emptyList(),
    // Desfase entre el reloj local y el del servidor, en ms
    val clockOffsetMs: Double = 0.0,
    val clockSynced: Boolean = false
)
