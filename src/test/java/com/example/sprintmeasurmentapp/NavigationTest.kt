/*
 * Walks from the home screen through its three buttons in turn. Each time it asserts a label that
 * only the reached screen shows, and it returns home before the next button, because every step
 * expects the home screen to be showing.
 */
package com.example.sprintmeasurmentapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeButtonsReachGallerySettingsAndTestScreens() {
        rule.onNodeWithText("Session History").performClick()
        rule.onNodeWithText("Photo Finishes").assertIsDisplayed()
        // The gallery's Home button returns to the start screen.
        rule.onNodeWithText("Home").performClick()

        rule.onNodeWithText("Settings").performClick()
        // The settings screen is left through its back button, which is labelled KEMBALI.
        rule.onNodeWithText("\u2190 KEMBALI").assertIsDisplayed().performClick()

        rule.onNodeWithText("Solo Test Mode").performClick()
        rule.onNodeWithText("START").assertIsDisplayed()
    }
}
