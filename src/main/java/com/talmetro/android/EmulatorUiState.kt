package com.talmetro.android

import com.talmetro.android.engine.PluginConfig
import com.talmetro.android.engine.PluginEntry

/**
 * Default speed is index 2 of AndroidEngine.SPEEDS, label "1x" and 100000 instructions per second;
 * these three describe the engine's starting speed, so change them together.
 */
data class EmulatorUiState(
    val gpuText: String = "",
    val postCode: Int = 0,
    val ledStatus: Int = 0,
    val isRunning: Boolean = false,
    val isHalted: Boolean = false,
    val instructionCount: Long = 0,
    val systemInfo: String = "",
    val statusMessage: String = "",
    val pluginConfig: PluginConfig = PluginConfig(),
    val pluginEntries: List<PluginEntry> = emptyList(),
    val pluginPaths: Map<String, String> = emptyMap(),
    val speedIndex: Int = 2,
    val speedLabel: String = "1x",
    val speedIps: Long = 100000L,
)
