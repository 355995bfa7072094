/*
 * Without the shared test base, `MainActivity` starts on its welcome page. Tapping "Entrar a mi
 * cuenta" must replace it with the sign-in form, which has an identifier field and a link option.
 */
package com.belvirel.schools

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The rule launches `MainActivity` before each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun welcomeLeadsToSignIn() {
        rule.onNodeWithText("Tu escuela crea y autoriza tu acceso.").assertExists()
        rule.onNodeWithText("Entrar a mi cuenta").performScrollTo().performClick()
        rule.onNodeWithTag("login_identifier").assertExists()
        rule.onNodeWithText("Entrar con un enlace").assertExists()
        // The welcome page's button is gone once the form shows.
        rule.onNodeWithText("Entrar a mi cuenta").assertDoesNotExist()
    }
}
