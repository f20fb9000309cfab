/*
 * Tests PhotoFinishGallery's disk storage and the gallery screen together under Robolectric.
 * addTwoRuns empties the gallery and saves two runs through the gallery object. The first test
 * checks the files on disk, wipes the object's in-memory state by reflection and expects the
 * screen to reload everything in newest-first order. The second test deletes one run, then clears
 * all of them after a confirmation, and checks both the screen and the folder.
 */
package com.example.sprintmeasurmentapp.data

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.sprintmeasurmentapp.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class GalleryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not vals, because rule.activity exists only after the rule has launched
     * the activity, which is later than property initialisation.
     */
    private val ctx get() = rule.activity.applicationContext
    /**
     * The gallery's storage root that the file assertions inspect.
     */
    private val root get() = File(ctx.filesDir, "photo_finish")

    /**
     * A solid red image, so every photo compresses to a non-empty file.
     */
    private fun photo() = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /** Two runs: the older with a photo on all 3 crossings, the newer with one crossing lacking it. */
    private fun addTwoRuns() {
        // Empties the gallery first, so only the two runs added here exist.
        PhotoFinishGallery.clear(ctx)
        PhotoFinishGallery.addRun(ctx, listOf(1500.0, 1000.0, 1200.0).map { PhotoFinishCrossing(it, "Device 1", null, photo()) })
        PhotoFinishGallery.addRun(ctx, listOf(
            PhotoFinishCrossing(2400.0, "Device 1", null, photo()),
            PhotoFinishCrossing(2100.0, "Device 2", null, null),
        ))
    }

    /**
     * The node's top edge in root coordinates. A smaller value means higher on screen, which the
     * ordering checks rely on.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true).getUnclippedBoundsInRoot().top

    private fun openGallery() {
        rule.onNodeWithText("Session History").performClick()
        // The gallery title appears once the screen has composed. The wait is capped at 5 s.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Photo Finishes").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun savedRunsAreListedNewestFirstAndReloadFromDisk() {
        addTwoRuns()
        val saved = PhotoFinishGallery.runs.value
        // [2, 3] means the newer, two-crossing run comes first in runs.
        assertEquals(listOf(2, 3), saved.map { it.crossings.size })
        for (run in saved) for (c in run.crossings) {
            // A crossing has a photo file name exactly when it had a bitmap. The file sits in a
            // folder named by the run's createdAtMs and must not be empty.
            assertEquals(c.bitmap != null, c.photoFile != null)
            if (c.photoFile != null) assertTrue(File(root, "${run.createdAtMs}/${c.photoFile}").length() > 0)
        }

        // A new process: the object's in-memory state is gone, only the files remain.
        PhotoFinishGallery::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        (PhotoFinishGallery::class.java.getDeclaredField("_runs").apply { isAccessible = true }
            .get(null) as MutableStateFlow<List<PhotoFinishRun>>).value = emptyList()

        openGallery()
        // "2 runs" on screen means both runs came back from disk.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("2 runs").fetchSemanticsNodes().isNotEmpty() }
        val reloaded = PhotoFinishGallery.runs.value
        // Bitmaps are blanked on both sides because decoded bitmaps are new objects that would not
        // compare equal. Every other field, and the order, must match.
        assertEquals(saved.map { r -> r.copy(crossings = r.crossings.map { it.copy(bitmap = null) }) },
            reloaded.map { r -> r.copy(crossings = r.crossings.map { it.copy(bitmap = null) }) })
        // After the reload, every crossing that has a photo file also has its bitmap decoded
        // again.
        assertTrue(reloaded.flatMap { it.crossings }.all { (it.bitmap != null) == (it.photoFile != null) })

        // The newest run is listed first and labelled Run 2.
        assertTrue(top("Run 2") < top("Run 1"))
        assertTrue(top("2 crossing(s)") < top("3 crossing(s)"))
        assertTrue(top("2.40 s") < top("1.50 s"))
        rule.onNodeWithContentDescription("Photo finish, run 1").assertIsDisplayed()

        // Opens the newer run, whose crossing from Device 2 has no photo.
        rule.onNodeWithText("2 crossing(s)", substring = true).performClick()
        rule.onNodeWithText("#2").assertIsDisplayed()
        // Expanding Device 2's crossing shows the placeholder. Expanding #2 then shows a picture
        // and removes the placeholder, so only one crossing is expanded at a time.
        rule.onNodeWithText("Device 2").performClick()
        rule.onNodeWithText("No photo captured for this crossing").assertIsDisplayed()
        rule.onNodeWithText("#2").performClick()
        rule.onNodeWithContentDescription("Crossing 2 photo-finish").assertIsDisplayed()
        rule.onNodeWithText("No photo captured for this crossing").assertDoesNotExist()
    }

    @Test
    fun deleteRemovesOneRunAndClearAllAsksThenRemovesAll() {
        addTwoRuns()
        val (newest, oldest) = PhotoFinishGallery.runs.value
        openGallery()

        // The first delete mark belongs to the newest run. Deleting it removes that run's folder
        // and leaves a single entry in runs.json.
        rule.onAllNodesWithText("✕")[0].performClick()
        rule.onNodeWithText("1 runs").assertIsDisplayed()
        assertFalse(File(root, "${newest.createdAtMs}").exists())
        // runs.json in the root folder indexes the saved runs by createdAtMs.
        val index = JSONArray(File(root, "runs.json").readText())
        assertEquals(1, index.length())
        assertEquals(oldest.createdAtMs, index.getJSONObject(0).getLong("createdAtMs"))

        // Clear all first asks for confirmation. The files stay until Delete all is pressed.
        rule.onNodeWithText("Clear all").performClick()
        rule.onNodeWithText("Clear all runs?").assertIsDisplayed()
        assertTrue(File(root, "${oldest.createdAtMs}").exists())
        rule.onNodeWithText("Delete all").performClick()
        rule.onNodeWithText("No runs yet.", substring = true).assertIsDisplayed()
        assertTrue(PhotoFinishGallery.runs.value.isEmpty())
        // Clearing removes the whole root folder, not only its contents.
        assertFalse(root.exists())
    }
}
