/*
 * Robolectric tests that drive the running app through its buttons and sheets and then check the
 * view model's state and its engine. Several tests write a big-disk.cbeplugin into the external
 * plugin folder before launch, where it overrides the bundled one. Programs on these disks are
 * built with bootableDisk, which places the given bytes as the kernel loaded at address 0.
 * removeTestPlugins empties that folder after each test, so no file carries over into the next.
 */
package com.talmetro.android

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talmetro.android.engine.AndroidEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MachineControlsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Reads the view model's private engine field by reflection and returns the label of its
     * current speed. The test can then check the engine itself and not only the screen.
     */
    private fun EmulatorViewModel.engineSpeed(): String =
        (javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(this) as AndroidEngine).speed.label

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Scrolls the plugin sheet to [text] first, as a user would. */
    private fun clickInSheet(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Runs after each test and deletes every file in the external plugin folder. If the folder is
     * missing, listFiles returns null and the !! throws.
     */
    @After fun removeTestPlugins() = externalPluginDir().listFiles()!!.forEach { it.delete() }

    @Test
    fun speedChipsSetTheEngineAndMaxCanBePaused() {
        val vm = rule.launchApp().viewModel()
        // Speed starts at 1x, and that is checked on the selected chip, on the speed and rate
        // labels, and in the engine.
        rule.onNodeWithText("1x").assertIsSelected()
        rule.onNodeWithText("Speed: 1x").assertExists()
        rule.onNodeWithText("100K IPS").assertExists()
        assertEquals("1x", vm.engineSpeed())
        click("4x")
        rule.onNodeWithText("Speed: 4x").assertExists()
        rule.onNodeWithText("2M IPS").assertExists()
        assertEquals("4x", vm.engineSpeed())

        click("MAX")
        click("Run")
        rule.waitFor { vm.uiState.value.instructionCount > 0 }
        // A MAX batch is 50,000 steps, and the screen refreshes between batches.
        assertEquals(0L, vm.uiState.value.instructionCount % 50_000)
        // The count is taken once running has stopped. The main clock is then moved 500 ms ahead
        // to show that no further batch runs while paused.
        click("Pause")
        rule.waitFor { !vm.uiState.value.isRunning }
        val stopped = vm.uiState.value.instructionCount
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        assertEquals(stopped, vm.uiState.value.instructionCount)
        // The Pause button turns back into Run once the machine stops.
        rule.onNodeWithText("Run").assertExists()
    }

    @Test
    fun pauseRunResumesAndResetRebootsTheBiosScreen() {
        val vm = rule.launchApp().viewModel()
        click("Run")
        rule.textContaining("tiny-bios  OK")
        click("Pause")
        rule.waitFor { !vm.uiState.value.isRunning }
        val paused = vm.uiState.value.instructionCount
        click("Run")
        // Run after Pause must add to the count, which shows that it resumes rather than starting
        // again from zero.
        rule.waitFor { vm.uiState.value.instructionCount > paused }
        click("Reset")
        // Reset is complete once the screen text is blank and the count is 0. Run then boots the
        // BIOS from the start again.
        rule.waitFor { vm.uiState.value.gpuText.isBlank() && vm.uiState.value.instructionCount == 0L }
        click("Run")
        rule.textContaining("tiny-bios  OK")
    }

    @Test
    fun keysReachTheMachineAsAsciiAndBeep() {
        // Waits on port 0xFA, reads 0xFB, writes it to the screen (0xC0) and the speaker (0xF9),
        // then acknowledges the key by writing 0 to 0xFA.
        File(externalPluginDir(), "big-disk.cbeplugin").writeBytes(bootableDisk(
            0x0B, 0xFA, 0x08, 0x0D, 0x00, 0x0B, 0xFB, 0x0A, 0xC0, 0x0A, 0xF9, 0x02, 0x00, 0x0A, 0xFA, 0x0C, 0x00))
        val vm = rule.launchApp().viewModel()
        click("Run")
        click("Keyboard")
        click("H")
        // The key reaches the program through port 0xFB, and the program echoes it to the screen,
        // so the letters appear in the order pressed.
        rule.waitFor { vm.uiState.value.gpuText.startsWith("H") }
        Thread.sleep(150) // the speaker takes at most one beep per 100 ms
        click("I")
        rule.waitFor { vm.uiState.value.gpuText.startsWith("HI") }
        rule.onNodeWithText("80").assertExists()
        // Two keys give two tones. The sleep between them lets the second beep pass the 100 ms
        // limit.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun aKernelThatHaltsShowsTheCount() {
        // a = 'A'; [0xC0] = a; halt
        File(externalPluginDir(), "big-disk.cbeplugin").writeBytes(bootableDisk(0x02, 0x41, 0x0A, 0xC0, 0xFF))
        val vm = rule.launchApp().viewModel()
        click("Run")
        // The count of 3 matches the kernel's three instructions: the load, the store and the
        // halt.
        rule.textContaining("HALTED after 3 steps instructions")
        // The letter stored at 0xC0 appears at the start of the screen text, followed by a space.
        assertTrue(vm.uiState.value.gpuText.startsWith("A "))
    }

    @Test
    fun aPluginThatCannotLoadShowsTheError() {
        File(externalPluginDir(), "big-disk.cbeplugin").writeText("not a plugin")
        rule.launchApp()
        // "not a plugin" is shorter than a plugin header, so loading fails with the size error and
        // the app shows that message.
        rule.textContaining("Failed to load: File too small for valid .cbeplugin")
    }

    @Test
    fun pluginSheetListsRefreshesAndReloadsTheChosenSet() {
        val vm = rule.launchApp().viewModel()
        click("Plugins")
        // The sheet lists each of these seven plugin files.
        for (name in listOf("tiny-cpu", "basic-ram", "vga-display", "basic-kbd", "basic-snd", "tiny-bios", "big-disk")) {
            rule.onNodeWithText("$name.cbeplugin").assertExists()
        }
        // Each of the three folder labels is checked as it appears with a colon after it.
        for (folder in listOf("Internal (assets): ", "External (app): ", "Media (shared): ")) {
            rule.textContaining(folder)
        }
        for (name in listOf("demo", "demo-cpu")) {
            // Both new files are copies of the bundled RAM plugin, so demo-cpu holds no CPU
            // despite its name.
            File(externalPluginDir(), "$name.cbeplugin").writeBytes(File("src/main/assets/plugins/basic-ram.cbeplugin").readBytes())
        }
        // Refresh rescans the folders, and a new file then shows with an (external) tag.
        clickInSheet("Refresh")
        rule.textContaining("demo.cbeplugin (external)")

        // Opening the CPU entry and picking demo-cpu.cbeplugin puts a RAM plugin in the CPU slot,
        // so the screen reports that no CPU is loaded.
        clickInSheet("tiny-cpu.cbeplugin")
        click("demo-cpu.cbeplugin")
        rule.textContaining("ERROR: No CPU loaded")
        clickInSheet("demo-cpu.cbeplugin")
        click("tiny-cpu.cbeplugin")
        // Picking tiny-cpu again is done once the config names it and the error text is gone from
        // the screen.
        rule.waitFor { vm.uiState.value.pluginConfig.cpu == "tiny-cpu.cbeplugin" && !vm.uiState.value.gpuText.contains("ERROR") }
        clickInSheet("Done")
        click("Run")
        rule.textContaining("tiny-cpu (cbe8)")
    }
}
