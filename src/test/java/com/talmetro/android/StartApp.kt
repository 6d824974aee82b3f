package com.talmetro.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Starts the app as Android does (manifest, CbeApp,
 * MainActivity), presses Run, prints the screen's text and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = rule.launchApp()
        rule.onNodeWithText("Run").performClick()
        // The boot program prints in about 1200 instructions, then parks in a loop.
        rule.waitFor { scenario.viewModel().uiState.value.instructionCount > 5_000 }
        val state = scenario.viewModel().uiState.value
        println(state.gpuText.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.joinToString("\n"))
        println("POST ${"%02X".format(state.postCode)}  LEDs ${Integer.toBinaryString(state.ledStatus)}  ${state.systemInfo} ${state.statusMessage}")
        File("target/screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/screen.png")
    }
}
