/*
 * Builds one fixed light Material 3 color scheme from the brand colors and applies it to any
 * composable content wrapped in FreelanceTheme.
 */
package com.renreto.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand colors used across the app
val BrandBlue = Color(0xFF1565C0)
val AccentOrange = Color(0xFFFF8F00)

/**
 * Roles not set here keep the lightColorScheme defaults; being private, this scheme reaches the UI
 * only through FreelanceTheme.
 */
private val Scheme = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = AccentOrange,
    background = Color(0xFFF7F9FB),
    surface = Color(0xFFFFFFFF),
)

@Composable
fun FreelanceTheme(content: @Composable () -> Unit) {
    // The same light scheme is used every time, whatever the system dark-mode setting.
    MaterialTheme(
        colorScheme = Scheme,
        content = content
    )
}
