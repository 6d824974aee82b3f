/*
 * Robolectric tests that start MainActivity through launchApp and check the first screen and a
 * full boot of the bundled plugins. The first test checks that the application object is CbeApp
 * and that each control label exists. The second presses Run, waits for the BIOS text, then
 * compares it line by line.
 */
package com.talmetro.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * The rule is empty because launchApp starts the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launchShowsMainScreenThroughTheManifest() {
        rule.launchApp()
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is CbeApp)
        for (label in listOf("CBE Emulator", "Speed: 1x", "0.25x", "MAX", "Run", "Reset", "Plugins", "Keyboard", "PWR", "CLK")) {
            rule.onNodeWithText(label).assertExists()
        }
    }

    @Test
    fun runBootsTheBundledMachineToTheBiosScreen() {
        val scenario = rule.launchApp()
        rule.onNodeWithText("Run").performClick()
        // textContaining waits until the last BIOS line appears, so the screen is compared only
        // once the boot text is complete.
        val screen = rule.textContaining("tiny-bios  OK")
        // Each screen line is compared after trimEnd, so trailing padding on the screen does not
        // cause a mismatch.
        for (line in listOf(
            " CBE BIOS v1.0  (c) 2026", " =======================", " tiny-cpu (cbe8) 1MHz 1W",
            " RAM:64B OK  VRAM:2000B", " DSK:512B  KBD OK  SPK OK", " tiny-bios  OK",
        )) assertTrue("missing '$line' in\n$screen", screen.lines().any { it.trimEnd() == line })
        rule.onNodeWithText("81").assertExists()
        // 0x7F is binary 0111 1111, the seven low LED bits all set.
        assertEquals(0x7F, scenario.viewModel().uiState.value.ledStatus)
    }
}
