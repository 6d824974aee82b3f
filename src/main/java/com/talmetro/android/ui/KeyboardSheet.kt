/*
 * Shows a modal bottom sheet of on-screen keys and reports each press to onKey as an integer
 * character code. The sheet keeps no state of its own, and dismissing it only calls onDismiss. The
 * letter and digit keys come from KEY_ROWS, a fixed grid of 36 characters in rows of nine. A last
 * row adds Space and Enter.
 */
package com.talmetro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/// --- Keyboard bottom sheet: each key sends its ASCII code ---

private val KEY_ROWS = (('A'..'Z') + ('0'..'9')).chunked(9)

@Composable
fun KeyboardSheet(onKey: (Int) -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded opens the sheet fully at once, so every key row is visible without
    // dragging the sheet up.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // KEY_ROWS splits A–Z and then 0–9 into four rows: A–I, J–R, S–Z with 0, and 1–9. Z
            // and 0 therefore share the third row.
            for (row in KEY_ROWS) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (key in row) {
                        // key.code is the character's UTF-16 value, which for these characters
                        // equals its ASCII code; for example, 'H' sends 72. weight(1f) gives every
                        // key in a row equal width, and zero content padding leaves the whole
                        // narrow button for its one-character label.
                        OutlinedButton(
                            onClick = { onKey(key.code) },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(0.dp),
                        ) { Text(key.toString()) }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Space sends 32 and, by its weight of 3 against Enter's 1, takes three quarters
                // of the row.
                FilledTonalButton(onClick = { onKey(' '.code) }, modifier = Modifier.weight(3f)) { Text("Space") }
                // Enter sends 10, the ASCII line feed.
                FilledTonalButton(onClick = { onKey(10) }, modifier = Modifier.weight(1f)) { Text("Enter") }
            }
        }
    }
}
