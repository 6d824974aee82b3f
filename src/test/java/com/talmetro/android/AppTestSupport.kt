package com.talmetro.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talmetro.core.CbePluginConstants
import com.talmetro.core.ModuleType
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** The external plugin folder that ModuleProvider scans; a file there overrides a bundled one. */
fun externalPluginDir(): File =
    File(ApplicationProvider.getApplicationContext<CbeApp>().moduleProvider.getPluginPaths().getValue("External (app)"))

/** A big-disk.cbeplugin holding the given 512-byte sectors, in the layout CompiledModuleLoader reads. */
fun diskPlugin(vararg sectors: ByteArray): ByteArray {
    val meta = """{"name":"big-disk","module_type":"disk"}""".toByteArray()
    val image = sectors.fold(ByteArray(0)) { acc, s -> acc + s.copyOf(512) }
    val data = ByteBuffer.allocate(8 + image.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(1).putInt(image.size).put(image).array()
    val size = CbePluginConstants.HEADER_SIZE
    val head = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        .put(CbePluginConstants.MAGIC.toByteArray()).putInt(1).putInt(size).put(ModuleType.DISK.id).put(0)
        .putInt(size).putInt(meta.size).putLong(0).putLong(0).putLong(0).putInt(size + meta.size).putInt(data.size)
    head.putInt(CRC32().apply { update(head.array(), 0, CbePluginConstants.OFF_CHECKSUM) }.value.toInt())
    return head.array() + meta + data
}

/** A bootable disk: sector 0 ends in 55 AA, sector 1 is the kernel loaded at address 0. */
fun bootableDisk(vararg kernel: Int): ByteArray {
    val boot = ByteArray(512).also { it[510] = 0x55; it[511] = 0xAA.toByte() }
    return diskPlugin(boot, ByteArray(kernel.size) { kernel[it].toByte() })
}

/**
 * Launches MainActivity and waits until the chosen plugins have loaded (or failed to). The shared
 * AndroidViewModelFactory keeps the first Application it saw, which in a test JVM belongs to an
 * earlier test, so it is dropped first.
 */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    val state = scenario.viewModel().uiState
    waitUntil(10_000) { state.value.systemInfo.isNotEmpty() || state.value.statusMessage.isNotEmpty() }
    return scenario
}

fun ActivityScenario<MainActivity>.viewModel(): EmulatorViewModel {
    var vm: EmulatorViewModel? = null
    onActivity { vm = ViewModelProvider(it)[EmulatorViewModel::class.java] }
    return vm!!
}

/** Waits for [condition], letting the main looper (engine batches, UI polling) run meanwhile. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Text of the first node that contains [part], waiting for it to appear. */
fun ComposeTestRule.textContaining(part: String): String {
    waitUntil(10_000) { onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().first()
        .config[SemanticsProperties.Text].joinToString("")
}
