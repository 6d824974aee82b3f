/*
 * Holds the fixed ARGB color constants for the app's palette. Theme.kt maps several of them onto
 * Material 3 color roles.
 */
package com.talmetro.android.ui.theme

import androidx.compose.ui.graphics.Color

// Core palette
val DarkBackground = Color(0xFF0D1117)
val DarkSurface = Color(0xFF161B22)
val DarkSurfaceVariant = Color(0xFF21262D)
val DarkOutline = Color(0xFF30363D)

// Accents
val Amber = Color(0xFFFFB000)         // Primary accent
val AmberDim = Color(0xFFB8860B)
val AmberGlow = Color(0xFFFFD700)

val Teal = Color(0xFF00BFA5)          // Secondary accent
val TealDim = Color(0xFF00897B)

val Green = Color(0xFF00FF41)
val Red = Color(0xFFFF3333)           // Error
val Blue = Color(0xFF58A6FF)

// Text
val White = Color(0xFFE6EDF3)
val WhiteDim = Color(0xFF8B949E)

// LED colors
val ledRed = Color(0xFFFF3333)
val ledGreen = Color(0xFF00FF41)
val ledAmber = Color(0xFFFFB000)
val ledBlue = Color(0xFF58A6FF)
val ledOff = Color(0xFF1A1A2E)

// 7-segment display
val segBackground = Color(0xFF0A0A0F)
val segActive = Color(0xFFFF3333)
val SegInactive = Color(0xFF331111)

// Screen
val screenBg = Color(0xFF000000)
val screenText = Color(0xFFC0C0C0)
/**
 * Alpha 0x08 is 8 out of 255, about 3% opacity, so this black barely darkens whatever it is drawn
 * over.
 */
val ScreenScanline = Color(0x08000000)
val screenBezel = Color(0xFF2A2A2A)

// Light theme
val LightBackground = Color(0xFFF6F8FA)
