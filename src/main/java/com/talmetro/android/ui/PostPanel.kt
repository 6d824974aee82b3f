/*
 * Renders a card with a diagnostic code shown as a two-digit hex readout above a row of labelled
 * indicator dots driven by a bitmask. PostPanel holds no state of its own and redraws from
 * whatever values the caller passes. The LEDS table sets the order, label, bit and lit colour of
 * each dot, and the row walks it in list order.
 */
package com.talmetro.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talmetro.android.ui.theme.ledAmber
import com.talmetro.android.ui.theme.ledBlue
import com.talmetro.android.ui.theme.ledGreen
import com.talmetro.android.ui.theme.ledOff
import com.talmetro.android.ui.theme.ledRed
import com.talmetro.android.ui.theme.segActive
import com.talmetro.android.ui.theme.segBackground

/**
 * Each entry pairs a label with the bit of ledStatus it reads and the colour used when that bit is
 * set. Bits 0 through 7 each appear once, so any higher bits of the mask are ignored. List order
 * is the left-to-right display order.
 */
val LEDS = listOf(
    LedSpec("PWR", 0, ledGreen),
    LedSpec("CPU", 1, ledRed),
    LedSpec("MEM", 2, ledAmber),
    LedSpec("VID", 3, ledBlue),
    LedSpec("KBD", 4, ledGreen),
    LedSpec("SND", 5, ledAmber),
    LedSpec("DSK", 6, ledBlue),
    LedSpec("CLK", 7, ledRed),
)

/**
 * POST (Power-On Self-Test) panel.
 *
 * Displays the current POST code as a segmented display and an 8-LED status
 * row with individual colour-coded indicators.
 *
 * @param postCode current POST diagnostic byte value.
 * @param ledStatus 8-bit LED status mask (bit 0 = PWR, bit 7 = CLK, etc.).
 * @param modifier optional [Modifier].
 */
@Composable
fun PostPanel(
    postCode: Int,
    ledStatus: Int,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and full width plus 8dp side padding are chained after it,
    // so any padding the caller supplies adds to this padding rather than replacing it.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // POST code (segmented display style)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(segBackground, RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Masking with 0xFF keeps only the low byte, so the readout is always two
                // uppercase hex digits. For example, 0x1A5 shows "A5", 7 shows "07", and -1 shows
                // "FF" instead of a longer sign-extended value.
                Text(
                    text = "%02X".format(postCode and 0xFF),
                    style = MaterialTheme.typography.displayLarge.copy(
                        color = segActive,
                        fontSize = 36.sp,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
            }

            // LED row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Infix `and` binds tighter than `==`, so each dot tests bit `led.bit` of the
                // mask. For example, ledStatus 0x05 (binary 101) lights PWR (bit 0) and MEM (bit
                // 2) and leaves the rest off.
                LEDS.forEach { led ->
                    val isOn = (ledStatus shr led.bit) and 1 == 1
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // An unlit dot is still drawn in ledOff at the same size, so the row
                        // spacing does not shift as bits change.
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(if (isOn) led.color else ledOff),
                        )
                        Spacer(Modifier.height(2.dp))
                        // The label stays visible when its dot is off and only dims to
                        // onSurfaceVariant, so every position remains identifiable.
                        Text(
                            text = led.name,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isOn)
                                    MaterialTheme.colorScheme.onSurface
                                else
                                    MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 8.sp,
                            ),
                        )
                    }
                }
            }
        }
    }
}
