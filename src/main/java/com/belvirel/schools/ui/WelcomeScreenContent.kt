package com.belvirel.schools.ui

import androidx.compose.runtime.Composable

/**
 * A single object instance holds this lambda, so every caller shares it.
 */
object WelcomeScreenContent {
    // Shared composable lambda that renders the welcome screen
    internal val welcomeScreen: @Composable () -> Unit = {
        WelcomeScreen()
    }
}
