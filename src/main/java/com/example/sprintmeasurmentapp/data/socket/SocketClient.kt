package com.example.sprintmeasurmentapp.data.socket

import com.example.sprintmeasurmentapp.data.model.RemoteCrossing
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.model.SessionDevice
import com.example.sprintmeasurmentapp.data.model.SessionState
import org.json.JSONArray
import org.json.JSONObject

/**
 * getDouble throws JSONException when a key is missing or not numeric, unlike the opt-based
 * parsers below.
 */
private fun JSONObject.toSessionConfig() = SessionConfig(
    distance = getDouble("distance").toFloat(),
    estimatedSeconds = getDouble("estimatedTime").toFloat(),
    preparationTime = getDouble("preparationTime").toFloat()
)

/**
 * Matching is case-sensitive, and any string other than "racing" or "finished" falls back to
 * READY.
 */
private fun String.toSessionState() = when (this) {
    "racing" -> SessionState.RACING
    "finished" -> SessionState.FINISHED
    else -> SessionState.READY
}

/**
 * Null or non-object entries are dropped, so the list can be shorter than the array.
 */
private fun JSONArray.toDevices(): List<SessionDevice> = (0 until length()).mapNotNull { i ->
    optJSONObject(i)?.let {
        SessionDevice(
            id = it.optString("id", ""),
            name = it.optString("name", ""),
            isCreator = it.optBoolean("isCreator", false)
        )
    }
}

private fun JSONArray.toCrossings(): List<RemoteCrossing> = (0 until length()).mapNotNull { i ->
    optJSONObject(i)?.toCrossing()
}

/**
 * Missing fields default to 0 or an empty string instead of throwing.
 */
private fun JSONObject.toCrossing(): RemoteCrossing = RemoteCrossing(
    id = optLong("id", 0),
    elapsedMs = optDouble("elapsedMs", 0.0),
    deviceId = optString("deviceId", ""),
    deviceName = optString("deviceName", "")
)
