/*
 * Shows a modal bottom sheet for viewing and choosing plugins per slot. PluginSheet groups the
 * given entries by slot through ModuleProvider.classifyPlugins, shows a summary of the current
 * PluginConfig and the slot paths, then shows one SlotSelector dropdown for each slot that has
 * candidates. Picking an entry only calls onSelectPlugin with the slot and plugin name; the sheet
 * never changes PluginConfig itself, so a new choice appears only when the caller recomposes with
 * an updated config. Entries classified as "other" are listed but cannot be selected.
 */
package com.talmetro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talmetro.android.engine.ModuleProvider
import com.talmetro.android.engine.PluginConfig
import com.talmetro.android.engine.PluginEntry

/// --- Plugin bottom sheet ---

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginSheet(
    entries: List<PluginEntry>,
    pluginConfig: PluginConfig,
    pluginPaths: Map<String, String>,
    onSelectPlugin: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on entries, so classification runs again only when a different entries list is passed,
    // not on every recomposition; Refresh relies on this to show new results.
    val classified = remember(entries) { ModuleProvider.classifyPlugins(entries) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxHeight(0.85f),
    ) {
        // verticalScroll lets the summary, paths and all selectors scroll inside the sheet, which
        // is capped at 85% of the height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Plugin Configuration", style = MaterialTheme.typography.titleLarge)

            // Current config summary
            Card(modifier = Modifier.fillMaxWidth()) {
                PluginConfigSummary(pluginConfig)
            }

            // Plugin paths
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // One monospace line per map entry, in the map's iteration order; an empty map
                    // leaves an empty card.
                    for ((slot, path) in pluginPaths) {
                        Text(
                            "$slot: $path",
                            style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 10.sp),
                        )
                    }
                }
            }

            // Slot selectors
            Text("Select Plugins", style = MaterialTheme.typography.titleMedium)

            // Slots with no classified candidates are skipped. A slot whose configured plugin has
            // no candidates appears only in the summary card above.
            for (slot in PluginConfig.SLOTS) {
                val slotPlugins = classified[slot] ?: emptyList()
                if (slotPlugins.isEmpty()) continue
                // Maps the slot key to its configured name. A null disk is shown as "none" here,
                // but the summary shows "(none)". Any slot key not listed here shows "?".
                val current = when (slot) {
                    "cpu" -> pluginConfig.cpu
                    "gpu" -> pluginConfig.gpu
                    "kbd" -> pluginConfig.kbd
                    "ram" -> pluginConfig.ram
                    "snd" -> pluginConfig.snd
                    "bios" -> pluginConfig.bios
                    "disk" -> pluginConfig.disk ?: "none"
                    else -> "?"
                }
                // Remembering the wrapper keeps the same lambda across recompositions for each
                // slot and onSelectPlugin pair. For example, choosing "x" in the "gpu" selector
                // calls onSelectPlugin("gpu", "x").
                val onSelect = remember(onSelectPlugin, slot) { { name: String -> onSelectPlugin(slot, name) } }
                SlotSelector(slot, current, slotPlugins, onSelect)
            }

            // Other plugins not in fixed slots
            val other = classified["other"] ?: emptyList()
            // Only the names and sources of these plugins are listed; they get no selector.
            if (other.isNotEmpty()) {
                Text("Other Plugins", style = MaterialTheme.typography.titleSmall)
                for (e in other) {
                    Text(
                        "  ${e.name} (${e.source})",
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                        ),
                    )
                }
            }

            // Action buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Refresh only calls onRefresh. If the caller then passes a new entries list, the
                // remember at the top classifies it again.
                OutlinedButton(onClick = onRefresh) { Text("Refresh") }
                // Done closes the sheet the same way as a swipe or an outside tap, through
                // onDismiss.
                FilledTonalButton(onClick = onDismiss) { Text("Done") }
            }

            // Adds room below the buttons so the last row is not flush with the bottom edge of the
            // sheet.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Show the current PluginConfig names for all slots in a small summary.
 */
@Composable
private fun PluginConfigSummary(config: PluginConfig) {
    // Lists every slot in a fixed order, whether or not a selector is shown for it below. A null
    // disk is printed as "(none)".
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("CPU: ${config.cpu}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
        Text("RAM: ${config.ram}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
        Text("GPU: ${config.gpu}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
        Text("KBD: ${config.kbd}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
        Text("SND: ${config.snd}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
        Text("BIOS: ${config.bios}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
        Text("DISK: ${config.disk ?: "(none)"}", style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
    }
}

/**
 * Shows a read-only dropdown with the current plugin name and lists the option names. It keeps
 * only its own open or closed state. A selection is passed up through onSelect, and the field
 * keeps showing current until the parent passes a new value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SlotSelector(
    label: String,
    current: String,
    options: List<PluginEntry>,
    onSelect: (String) -> Unit,
) {
    // Each selector has its own expanded state, so opening one slot's menu does not open the
    // others.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            label.uppercase(),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Each tap toggles the menu. An outside tap closes it through onDismissRequest below.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
        ) {
            // Because the field is read-only and disabled, onValueChange can be empty. The text
            // always mirrors current, and the field only anchors the menu.
            OutlinedTextField(
                value = current,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                textStyle = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                ),
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Each option is shown and reported by name only. Two entries with the same name
                // would appear twice and report the same string.
                for (entry in options) {
                    // The selection is reported first and then the menu closes. If onSelect
                    // throws, the menu stays open.
                    DropdownMenuItem(
                        text = { Text(entry.name) },
                        onClick = {
                            onSelect(entry.name)
                            expanded = false
                        },
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
