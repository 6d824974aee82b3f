/*
 * Drives an emulator engine for the Compose UI: each public action calls into the AndroidEngine
 * and then writes a new copy of EmulatorUiState into a StateFlow that screens collect. Loading
 * goes through reloadPlugins, which stops any run, has the module provider extract the chosen
 * plugins, hands their paths to the engine and then starts a 50 ms poll that copies engine status
 * into the state. A run lives in runJob and the poll in refreshJob; pause, reset and reloads
 * cancel the run, and clearing the view model cancels both.
 */
package com.talmetro.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talmetro.android.engine.AndroidEngine
import com.talmetro.android.engine.ModuleProvider
import com.talmetro.android.engine.PluginConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmulatorViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(EmulatorUiState())
    val uiState: StateFlow<EmulatorUiState> = _uiState.asStateFlow()

    private val engine = AndroidEngine()
    private var refreshJob: Job? = null
    private var runJob: Job? = null

    /**
     * Looked up on every access; the application must be a CbeApp or the cast throws.
     */
    private val moduleProvider: ModuleProvider
        get() = (getApplication<Application>() as CbeApp).moduleProvider

    init {
        engine.init()
    }

    fun initialize() {
        // Both calls launch their own coroutines and return at once, so the plugin load does not
        // wait for the list refresh to finish.
        viewModelScope.launch {
            refreshPluginList()
            reloadPlugins()
        }
    }

    fun refreshPluginList() {
        viewModelScope.launch {
            val plugins = moduleProvider.listAllPlugins()
            val paths = moduleProvider.getPluginPaths()
            _uiState.value = _uiState.value.copy(
                pluginEntries = plugins,
                pluginPaths = paths
            )
        }
    }

    fun setSpeed(index: Int) {
        engine.setSpeed(index)
        // Reads the config back from the engine so the label and instructions per second shown
        // match what the engine uses for this index.
        val cfg = engine.speed
        _uiState.value = _uiState.value.copy(
            speedIndex = index,
            speedLabel = cfg.label,
            speedIps = cfg.ips
        )
    }

    fun updatePluginConfig(slot: String, pluginName: String) {
        viewModelScope.launch {
            var config = _uiState.value.pluginConfig
            // An unknown slot leaves the config unchanged but still triggers a reload; for disk
            // the name none clears the slot to null.
            config = when (slot) {
                "cpu" -> config.copy(cpu = pluginName)
                "ram" -> config.copy(ram = pluginName)
                "gpu" -> config.copy(gpu = pluginName)
                "kbd" -> config.copy(kbd = pluginName)
                "snd" -> config.copy(snd = pluginName)
                "bios" -> config.copy(bios = pluginName)
                "disk" -> config.copy(disk = if (pluginName == "none") null else pluginName)
                else -> config
            }
            reloadPlugins(config)
        }
    }

    fun reloadPlugins(config: PluginConfig? = null) {
        viewModelScope.launch {
            // A run of the previous machine stops before the new set is loaded.
            pause()
            // The chosen config is stored before loading, so the state keeps it even when
            // extraction or loading fails.
            val pluginConfig = config ?: _uiState.value.pluginConfig
            _uiState.value = _uiState.value.copy(
                pluginConfig = pluginConfig
            )

            try {
                val paths = moduleProvider.extractPlugins(pluginConfig)
                engine.loadModules(paths)
                _uiState.value = _uiState.value.copy(
                    systemInfo = engine.systemInfo,
                    statusMessage = ""
                )
                // Polling is restarted only after a successful load; on failure an earlier poller,
                // if any, keeps running.
                startPolling()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    statusMessage = "Failed to load: ${e.message}"
                )
            }
        }
    }

    private fun startPolling() {
        // Cancelling first keeps at most one poller alive across repeated reloads.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            while (isActive) {
                updateUiState()
                delay(50) // 20 Hz refresh
            }
        }
    }

    private fun updateUiState() {
        _uiState.value = _uiState.value.copy(
            gpuText = engine.getGpuText() ?: "",
            postCode = engine.postCode,
            ledStatus = engine.ledStatus,
            isRunning = engine.isRunning,
            isHalted = engine.isHalted,
            instructionCount = engine.instructionsExecuted
        )
        // Marks the GPU output as read only after its text has been copied into the state.
        engine.markGpuClean()
    }

    fun runFull() {
        // A machine that is already running or halted is not started again.
        if (engine.isRunning || engine.isHalted) return
        runJob = viewModelScope.launch {
            engine.runFull()
        }
    }

    fun pause() {
        // Cancels only the run; the poll keeps showing engine status.
        runJob?.cancel()
    }

    fun pushKey(keyCode: Int) {
        engine.pushKey(keyCode)
    }

    fun reset() {
        runJob?.cancel()
        engine.reset()
        // The state is refreshed right after the reset and again once diagnostics finish on the IO
        // dispatcher, so the UI shows both the cleared and the post-diagnostics status.
        updateUiState()
        // Re-run diagnostics after reset
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                engine.engine.runDiagnostics()
            }
            updateUiState()
        }
    }

    override fun onCleared() {
        super.onCleared()
        runJob?.cancel()
        refreshJob?.cancel()
    }
}
