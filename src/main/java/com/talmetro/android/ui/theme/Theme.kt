/*
 * Builds one fixed dark Material 3 color scheme from the palette and wraps content in
 * MaterialTheme with it. CbeTheme also colors the system bars to match.
 */
package com.talmetro.android.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles left unset keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Amber,
    onPrimary = DarkBackground,
    primaryContainer = AmberDim,
    secondary = Teal,
    onSecondary = DarkBackground,
    secondaryContainer = TealDim,
    tertiary = Green,
    background = DarkBackground,
    onBackground = White,
    surface = DarkSurface,
    onSurface = White,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = WhiteDim,
    error = Red,
    onError = DarkBackground,
    outline = DarkOutline,
)

@Composable
fun CbeTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // The cast to Activity below assumes a real window context, so this work is skipped in edit
    // mode.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the window changes are applied
        // outside composition itself.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = DarkBackground.toArgb()
            window.navigationBarColor = DarkBackground.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // False requests light icons, so they stay readable on the dark bar color set above.
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }

    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
