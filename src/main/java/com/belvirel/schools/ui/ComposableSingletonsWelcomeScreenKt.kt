package com.belvirel.schools.ui

import androidx.compose.runtime.Composable

/**
 * A single object instance holds this lambda, so every caller shares it.
 */
object `ComposableSingletons$WelcomeScreenKt` {
    // Shared composable lambda that renders the welcome screen
    internal val `lambda$1950979535`: @Composable () -> Unit = {
        WelcomeScreen()
    }
}
