/*
 * Draws the emulator's main screen in Jetpack Compose from the view model's UI state, and sends
 * every user action back to the view model. MainScreen collects the state and recomposes on each
 * new value, handing plain fields to the speed card, screen panel, POST panel and status texts.
 * The Run/Pause, Reset, speed chip, keyboard and plugin controls do not change state here; they
 * call view model methods, and the new state flows back in. Two local flags decide whether the
 * keyboard and plugin sheets are shown: the bottom bar sets them and each sheet's dismiss callback
 * clears them.
 */
package com.talmetro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talmetro.android.EmulatorUiState
import com.talmetro.android.EmulatorViewModel
import com.talmetro.android.engine.AndroidEngine
import com.talmetro.android.engine.SpeedConfig

@Composable
fun MainScreen(viewModel: EmulatorViewModel) {
    // collectAsState with no initial value reads the current value of the view model's state flow,
    // and each later emission triggers a recomposition of this function.
    val uiState by viewModel.uiState.collectAsState()
    // These flags use remember rather than rememberSaveable, so an open sheet survives
    // recomposition but closes when the activity is recreated.
    val showKeyboard = remember { mutableStateOf(false) }
    val showPlugins = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { mainScreenTitle() },
                actions = { mainScreenActions(uiState, viewModel) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        bottomBar = {
            BottomAppBar(containerColor = MaterialTheme.colorScheme.background) {
                // The MutableState holders are passed, not their values, so the bottom bar can set
                // the flags that MainScreen reads further down.
                mainScreenBottomBar(showPlugins, showKeyboard)
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // speedSelector wraps viewModel.setSpeed as a plain (Int) -> Unit, so SpeedControl
            // only ever sees an index callback.
            SpeedControl(uiState.speedIndex, uiState.speedLabel, uiState.speedIps, speedSelector(viewModel))
            // weight(1f) gives the screen panel all the height left after the other rows, which
            // keeps the POST panel and messages at the bottom.
            ScreenPanel(uiState.gpuText, Modifier.weight(1f))
            PostPanel(uiState.postCode, uiState.ledStatus)
            if (uiState.isHalted) {
                Text(
                    text = "HALTED after ${formatCount(uiState.instructionCount)} instructions",
                    style = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.error)
                )
            }
            // An empty status message adds no Text, so no blank line takes up space.
            if (uiState.statusMessage.length > 0) {
                Text(
                    text = uiState.statusMessage,
                    style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.error)
                )
            }
        }
    }
    // Each sheet is composed only while its flag is true; its last argument is the dismiss action
    // that clears the flag again.
    if (showKeyboard.value) {
        KeyboardSheet({ key -> viewModel.pushKey(key) }, { showKeyboard.value = false })
    }
    if (showPlugins.value) {
        // The arguments are the plugin entries, current config and paths, then a callback taking a
        // slot and a name, a refresh action and the dismiss action.
        PluginSheet(uiState.pluginEntries, uiState.pluginConfig, uiState.pluginPaths, { slot, name -> viewModel.updatePluginConfig(slot, name) }, { viewModel.refreshPluginList() }, { showPlugins.value = false })
    }
}

@Composable
fun mainScreenTitle() {
    Text("CBE Emulator", fontWeight = FontWeight.SemiBold)
}

@Composable
fun mainScreenActions(uiState: EmulatorUiState, viewModel: EmulatorViewModel) {
    // The same spot shows Pause while the emulator runs and Run otherwise, so the user always sees
    // the one action that applies.
    if (uiState.isRunning) {
        Button(onClick = { viewModel.pause() }) { Text("Pause") }
    } else {
        Button(onClick = { viewModel.runFull() }) { Text("Run") }
    }
    Spacer(Modifier.width(4.dp))
    Button(onClick = { viewModel.reset() }) { Text("Reset") }
}

@Composable
fun mainScreenBottomBar(showPlugins: MutableState<Boolean>, showKeyboard: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        Button(onClick = { showPlugins.value = true }) { Text("Plugins") }
        Button(onClick = { showKeyboard.value = true }) { Text("Keyboard") }
    }
}

fun speedSelector(viewModel: EmulatorViewModel): (Int) -> Unit = { index -> viewModel.setSpeed(index) }

@Composable
fun speedChipLabel(speedCfg: SpeedConfig) {
    // Zero letter spacing and softWrap = false keep each label on a single line inside the narrow,
    // equal-width chips.
    Text(speedCfg.label, style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.sp), softWrap = false)
}

@Composable
private fun SpeedControl(speedIndex: Int, speedLabel: String, speedIps: Long, onSelectSpeed: (Int) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Speed: $speedLabel",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(text = formatIps(speedIps), style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(4.dp))
            // selectableGroup marks the chips as one group of choices for accessibility services.
            Row(
                modifier = Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip's position in AndroidEngine.SPEEDS is the index it sends to
                // onSelectSpeed and compares with speedIndex, so exactly one chip shows as
                // selected when speedIndex is in range and none when it is not.
                AndroidEngine.SPEEDS.forEachIndexed { index, speedCfg ->
                    FilterChip(
                        selected = index == speedIndex,
                        onClick = { onSelectSpeed(index) },
                        label = { speedChipLabel(speedCfg) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Integer division truncates rather than rounds: 999 gives "999 steps", 1500 gives "1K steps", and
 * 2750000 gives "2M steps"; negative counts fall into the first branch.
 */
fun formatCount(count: Long): String {
    return if (count < 1000L) {
        "$count steps"
    } else if (count < 1000000L) {
        "${count / 1000}K steps"
    } else {
        "${count / 1000000}M steps"
    }
}

/**
 * Uses the same thresholds as formatCount with an IPS suffix, so 12345 becomes "12K IPS" and
 * 999999 becomes "999K IPS".
 */
private fun formatIps(ips: Long): String {
    return if (ips < 1000L) {
        "$ips IPS"
    } else if (ips < 1000000L) {
        "${ips / 1000}K IPS"
    } else {
        "${ips / 1000000}M IPS"
    }
}
