/*
 * Stores finished photo-finish runs on disk and publishes them as a StateFlow for the UI. The
 * in-memory list mirrors photo_finish/runs.json, and each run's JPEGs sit in a folder named after
 * its createdAtMs. Every public call is synchronized on the object and first loads the index if
 * that has not happened yet. Each change then rewrites the whole index, so the list and the file
 * stay in step.
 */
package com.example.sprintmeasurmentapp.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * One crossing of a saved run. [photoFile] is the name of its photo in the run's folder on disk,
 * null while it is not written yet or when there is no photo.
 */
data class PhotoFinishCrossing(
    val elapsedMs: Double,
    val deviceName: String,
    val photoFile: String?,
    val bitmap: Bitmap?,
)

/** A saved run; [createdAtMs] is unique and keys it, [crossings] are in elapsed-time order. */
data class PhotoFinishRun(
    val createdAtMs: Long,
    val crossings: List<PhotoFinishCrossing>,
) {
    /** The last crossing of the run, null only for a run without crossings. */
    val finalCrossing: PhotoFinishCrossing? get() = crossings.lastOrNull()
}

/**
 * Saved photo-finish runs, newest first. Kept in the app's private files (photo_finish/runs.json
 * and a folder of JPEGs per run); every change is written through at once.
 */
object PhotoFinishGallery {
    private const val DIR = "photo_finish"
    private const val INDEX = "runs.json"

    private val _runs = MutableStateFlow<List<PhotoFinishRun>>(emptyList())
    val runs: StateFlow<List<PhotoFinishRun>> = _runs.asStateFlow()

    /**
     * Set by the first load or by clear. After that, the disk is never read again in this process.
     */
    private var loaded = false

    /** Reads the saved runs once per process; later calls do nothing. */
    @Synchronized
    fun loadFromDiskIfNeeded(context: Context) {
        if (loaded) return
        // The flag is set before the read, so later calls skip the read whatever its outcome.
        loaded = true
        val index = File(root(context), INDEX)
        if (!index.exists()) return
        val array = JSONArray(index.readText())
        _runs.value = (0 until array.length()).map { i ->
            val run = array.getJSONObject(i)
            val createdAtMs = run.getLong("createdAtMs")
            val crossings = run.getJSONArray("crossings")
            PhotoFinishRun(createdAtMs, (0 until crossings.length()).map { j ->
                val c = crossings.getJSONObject(j)
                // A null photoFile is stored as JSON null, and isNull turns it back into a Kotlin
                // null.
                val photoFile = if (c.isNull("photoFile")) null else c.getString("photoFile")
                PhotoFinishCrossing(
                    c.getDouble("elapsedMs"),
                    c.getString("deviceName"),
                    photoFile,
                    photoFile?.let { BitmapFactory.decodeFile(File(runDir(context, createdAtMs), it).path) }
                )
            })
        }
    }

    /** Stores [crossings] as a new run, with their photos, at the top of the list. */
    @Synchronized
    fun addRun(context: Context, crossings: List<PhotoFinishCrossing>) {
        loadFromDiskIfNeeded(context)
        // Keeps the keys strictly increasing and unique, even for two runs in the same millisecond
        // or when the clock goes back. If the newest run has 1000 and the clock also reads 1000,
        // the new run gets 1001.
        val createdAtMs = maxOf(System.currentTimeMillis(), (_runs.value.maxOfOrNull { it.createdAtMs } ?: 0L) + 1)
        val dir = runDir(context, createdAtMs).apply { mkdirs() }
        // Crossings are sorted before they are numbered, so crossing_0.jpg is always the earliest
        // one. A crossing without a bitmap gets a null photoFile and writes no file.
        val saved = crossings.sortedBy { it.elapsedMs }.mapIndexed { i, c ->
            val name = c.bitmap?.let { bmp ->
                "crossing_$i.jpg".also { File(dir, it).outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 90, out) } }
            }
            // The copy still holds the bitmap, so the new run shows in the UI without a reload
            // from disk.
            c.copy(photoFile = name)
        }
        // The new run goes first, which keeps the list newest first.
        _runs.value = listOf(PhotoFinishRun(createdAtMs, saved)) + _runs.value
        writeIndex(context)
    }

    @Synchronized
    fun deleteRun(context: Context, run: PhotoFinishRun) {
        loadFromDiskIfNeeded(context)
        // Runs are matched by createdAtMs, not by object identity, so a copy of the run deletes
        // the same entry.
        runDir(context, run.createdAtMs).deleteRecursively()
        _runs.value = _runs.value.filterNot { it.createdAtMs == run.createdAtMs }
        writeIndex(context)
    }

    @Synchronized
    fun clear(context: Context) {
        // Marking the gallery loaded stops a later call from reading the files just deleted.
        loaded = true
        root(context).deleteRecursively()
        _runs.value = emptyList()
    }

    private fun root(context: Context) = File(context.filesDir, DIR)

    private fun runDir(context: Context, createdAtMs: Long) = File(root(context), createdAtMs.toString())

    /**
     * Serialises the whole current list. Callers hold the object lock, so the list cannot change
     * while it is written.
     */
    private fun writeIndex(context: Context) {
        val array = JSONArray()
        for (run in _runs.value) {
            val crossings = JSONArray()
            for (c in run.crossings) {
                crossings.put(JSONObject().apply {
                    put("elapsedMs", c.elapsedMs)
                    put("deviceName", c.deviceName)
                    put("photoFile", c.photoFile ?: JSONObject.NULL)
                })
            }
            array.put(JSONObject().apply {
                put("createdAtMs", run.createdAtMs)
                put("crossings", crossings)
            })
        }
        root(context).mkdirs()
        File(root(context), INDEX).writeText(array.toString())
    }
}
