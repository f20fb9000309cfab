/*
 * Reads and writes four user settings in one private SharedPreferences file: the pose model,
 * camera mode and start mode are stored as enum names, and the sound threshold as a float. Each
 * getter returns a default (MLKIT, NORMAL, COUNTDOWN or 0.6) when its key is absent. The enum
 * getters also return that default when the stored name matches no constant. Setters write through
 * apply(), which commits in the background.
 */
package com.example.sprintmeasurmentapp.data.settings

import android.content.Context

/** Persists app settings such as the pose model and camera mode. */
object AppSettings {

    private const val PREFS_NAME = "sprint_measurement_prefs"
    private const val KEY_POSE_MODEL = "pose_model"
    private const val KEY_CAMERA_MODE = "camera_mode"
    private const val KEY_START_MODE = "start_mode"
    private const val KEY_SOUND_THRESHOLD = "sound_threshold"

    fun getPoseModel(context: Context): PoseModel {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_POSE_MODEL, PoseModel.MLKIT.name) ?: PoseModel.MLKIT.name
        // valueOf throws IllegalArgumentException for a name that no constant has, for example
        // after a constant is renamed, so the default is returned instead of crashing.
        return try { PoseModel.valueOf(raw) } catch (e: IllegalArgumentException) { PoseModel.MLKIT }
    }

    fun setPoseModel(context: Context, model: PoseModel) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_POSE_MODEL, model.name).apply()
    }

    fun getCameraMode(context: Context): CameraMode {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CAMERA_MODE, CameraMode.NORMAL.name) ?: CameraMode.NORMAL.name
        return try { CameraMode.valueOf(raw) } catch (e: IllegalArgumentException) { CameraMode.NORMAL }
    }

    fun setCameraMode(context: Context, mode: CameraMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CAMERA_MODE, mode.name).apply()
    }

    fun getStartMode(context: Context): StartMode {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_START_MODE, StartMode.COUNTDOWN.name) ?: StartMode.COUNTDOWN.name
        return try { StartMode.valueOf(raw) } catch (e: IllegalArgumentException) { StartMode.COUNTDOWN }
    }

    fun setStartMode(context: Context, mode: StartMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_START_MODE, mode.name).apply()
    }

    fun getSoundThreshold(context: Context): Float {
        val v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_SOUND_THRESHOLD, 0.6f)
        // The value is clamped on read as well as on write, so a stored value outside 0.05–1.0
        // still comes back in range, for example 1.5 reads back as 1.0.
        return v.coerceIn(0.05f, 1.0f)
    }

    fun setSoundThreshold(context: Context, value: Float) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putFloat(KEY_SOUND_THRESHOLD, value.coerceIn(0.05f, 1.0f)).apply()
    }
}
