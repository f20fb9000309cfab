/*
 * Changes three settings: the camera choice, a toggle and the slider. It then leaves, reopens the
 * settings screen and checks that all three kept their values. A selected option is recognised as
 * one node that holds both the option's text and the check mark.
 */
package com.example.sprintmeasurmentapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun choicesAreKeptAfterLeavingAndReopening() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Wide angle").performClick()
        rule.onNodeWithText("Loud sound detection").performScrollTo().performClick()
        // The slider is the only node with a SetProgress action. The action is called with 0.3
        // instead of dragging, and the label checked at the end should then read "30% of max".
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        rule.onNodeWithText("\u2190 KEMBALI").performClick()

        rule.onNodeWithText("Settings").performClick()
        // A node holding both texts means the check mark is shown for that option.
        rule.onNode(hasText("Wide angle") and hasText("\u2713")).assertIsDisplayed()
        rule.onNode(hasText("Loud sound detection") and hasText("\u2713")).performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("30% of max", substring = true).performScrollTo().assertIsDisplayed()
    }
}
