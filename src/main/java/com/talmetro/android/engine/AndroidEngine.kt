package com.talmetro.android.engine

import com.talmetro.loader.Engine
import com.talmetro.loader.SimpleRegisters
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Wrapper around cbe-core Engine that exposes state for the Compose UI.
 * Runs the CPU execution loop in a coroutine to avoid blocking the UI thread.
 */
class AndroidEngine {
    var engine = Engine()
        private set
    val registers = SimpleRegisters()

    var postCode: Int = 0; private set
    var ledStatus: Int = 0; private set
    var postDescription: String = ""; private set
    var isRunning: Boolean = false; private set
    var isHalted: Boolean = false; private set
    var instructionsExecuted: Long = 0; private set
    var systemInfo: String = ""; private set

    // Execution speed presets: batch size and delay between batches for visibility.
    // Lower instructions/sec = more visible step-through.
    companion object {
        val SPEEDS = listOf(
            SpeedConfig("0.25x", batchSize = 100, batchDelayMs = 40),
            SpeedConfig("0.5x", batchSize = 250, batchDelayMs = 20),
            SpeedConfig("1x", batchSize = 1000, batchDelayMs = 10),
            SpeedConfig("2x", batchSize = 2000, batchDelayMs = 5),
            SpeedConfig("4x", batchSize = 5000, batchDelayMs = 2),
            SpeedConfig("MAX", batchSize = 50_000, batchDelayMs = 0),   // Unthrottled: 1 ms floor
        )
    }

    var speed: SpeedConfig = SPEEDS[2]  // Default to 1x
        private set

    fun setSpeed(index: Int) {
        // Out-of-range indices are ignored and keep the current speed.
        if (index in SPEEDS.indices) speed = SPEEDS[index]
    }

    private var postListener: Engine.PostListener? = null

    fun init() {
        postListener = Engine.PostListener { code, leds, desc ->
            postCode = code
            ledStatus = leds
            // A null description is stored as an empty string.
            postDescription = desc ?: ""
        }
        engine.addPostListener(postListener!!)
    }

    /**
     * Load modules from the given plugin files, keyed by plugin name.
     * Maps plugin names to engine module types.
     */
    suspend fun loadModules(plugins: Map<String, File>) = withContext(Dispatchers.IO) {
        // Each load builds a fresh machine, so modules of an earlier set do not pile up.
        engine = Engine().also { e -> postListener?.let { e.addPostListener(it) } }
        reset()
        val cpuFile = plugins["tiny-cpu"]
        val ramFile = plugins["basic-ram"]
        val gpuFile = plugins["vga-display"]
        val kbdFile = plugins["basic-kbd"]
        val sndFile = plugins["basic-snd"]
        val biosFile = plugins["tiny-bios"]
        // big-disk wins when both disk plugins are present.
        val diskFile = plugins["big-disk"] ?: plugins["system-disk"]

        if (cpuFile != null) engine.loadCompiledCpu(cpuFile.toPath())
        if (ramFile != null) engine.loadCompiledRam(ramFile.toPath(), 0)
        if (gpuFile != null) {
            engine.loadCompiledGpu(gpuFile.toPath())
        }
        if (kbdFile != null) engine.loadCompiledKbd(kbdFile.toPath())
        if (sndFile != null) engine.loadCompiledSnd(sndFile.toPath())
        if (biosFile != null) engine.loadCompiledBios(biosFile.toPath())
        if (diskFile != null) engine.loadCompiledDisk(diskFile.toPath())

        systemInfo = engine.runDiagnostics()
    }

    /**
     * Run the full boot + CPU loop.  Yields back to the caller so the UI can update.
     */
    suspend fun runFull() {
        if (isRunning || isHalted) return
        isRunning = true

        try {
            // Main execution loop — runs in coroutine so UI can interleave
            while (currentCoroutineContext()[Job]?.isActive != false && !isHalted) {
                val batchStart = instructionsExecuted
                // Batch size is read once per batch, so a speed change takes effect at the next
                // batch.
                val batchTarget = speed.batchSize

                while (instructionsExecuted - batchStart < batchTarget && !isHalted) {
                    if (currentCoroutineContext()[Job]?.isActive == false) break
                    val alive = engine.step(registers)
                    // The step that reports halt is still counted here and in step(), while
                    // runSteps counts only steps that returned true.
                    instructionsExecuted++
                    if (!alive) {
                        isHalted = true
                        break
                    }
                }

                // Throttle — yield and sleep for step-through visibility (framebuffer refresh)
                if (!isHalted) {
                    // The delay is floored at 1 ms, as SpeedConfig.ips assumes, so MAX also
                    // suspends between batches and the UI refreshes and can pause it.
                    if (currentCoroutineContext()[Job]?.isActive != false) {
                        // This is the loop's only suspension point, so cancellation usually
                        // surfaces here as an exception and leaves through finally.
                        delay(speed.batchDelayMs.coerceAtLeast(1))
                    }
                }
            }
        } finally {
            // Cleared on every exit, including cancellation, so runFull or runSteps can be started
            // again.
            isRunning = false
        }
    }

    /**
     * Execute a single step.  Returns true if still running.
     */
    fun step(): Boolean {
        if (isHalted) return false
        val alive = engine.step(registers)
        instructionsExecuted++
        if (!alive) isHalted = true
        return alive
    }

    /**
     * Execute N steps and yield. Returns number of steps executed.
     */
    suspend fun runSteps(count: Int): Int {
        if (isRunning || isHalted) return 0
        isRunning = true
        try {
            var executed = 0
            for (i in 0 until count) {
                if (currentCoroutineContext()[Job]?.isActive == false) break
                val alive = engine.step(registers)
                if (!alive) {
                    isHalted = true
                    break
                }
                executed++
            }
            instructionsExecuted += executed
            return executed
        } finally {
            isRunning = false
        }
    }

    fun pushKey(keyCode: Int) {
        engine.pushKey(keyCode)
    }

    fun reset() {
        engine.reset()
        registers.write("pc", 0)
        registers.write("sp", 128)
        isHalted = false
        isRunning = false
        instructionsExecuted = 0
        postCode = 0
        ledStatus = 0
    }

    // GPU helpers
    fun getGpuText(): String? {
        // If the source GPU returns null text, the compiled GPU is tried next. Rows, columns and
        // dirty state instead come from the source GPU whenever it exists.
        engine.sourceGpu?.readString()?.let { return it }
        engine.compiledGpu?.let { return it.readString() }
        return null
    }

    fun getGpuRows(): Int {
        engine.sourceGpu?.let { return it.rows }
        engine.compiledGpu?.let { return it.rows }
        return 0
    }

    fun getGpuCols(): Int {
        engine.sourceGpu?.let { return it.cols }
        engine.compiledGpu?.let { return it.cols }
        return 0
    }

    fun isGpuDirty(): Boolean {
        engine.sourceGpu?.let { return it.isDirty }
        engine.compiledGpu?.let { return it.isDirty }
        return false
    }

    fun markGpuClean() {
        // Both are marked because either may be the active one.
        engine.sourceGpu?.markClean()
        engine.compiledGpu?.markClean()
    }
}
