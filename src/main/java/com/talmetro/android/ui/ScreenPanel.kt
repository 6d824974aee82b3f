/*
 * Renders caller text inside a panel made to look like a screen. A rounded bezel surface holds an
 * inset, rounded background, and monospace text sits on top of it. A Canvas matched to the inner
 * box draws faint horizontal lines over the text. Colors come from theme values, so callers pass
 * only the text and an optional modifier.
 */
package com.talmetro.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talmetro.android.ui.theme.screenBezel
import com.talmetro.android.ui.theme.screenBg
import com.talmetro.android.ui.theme.screenText

@Composable
fun ScreenPanel(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so its size or padding wraps the full-width
    // bezel.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = screenBezel,
        tonalElevation = 4.dp,
    ) {
        // The 12 dp padding comes before the clip and background, so the bezel shows as a frame;
        // the clip comes before the fill so the fill gets 4 dp corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(screenBg),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicText(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                style = TextStyle(
                    color = screenText,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 11.sp,
                ),
            )
            // Subtle scanline overlay
            Canvas(modifier = Modifier.matchParentSize()) {
                // Spacing is in canvas pixels, not dp. A 100 px tall box gets lines at y = 0, 5,
                // …, 95, which is twenty lines.
                val lineH = 5f
                var y = 0f
                while (y < size.height) {
                    // Black at 4% alpha keeps the lines faint over the text.
                    drawLine(
                        Color.Black.copy(alpha = 0.04f),
                        Offset(0f, y),
                        Offset(size.width, y),
                        strokeWidth = 1f,
                    )
                    y += lineH
                }
            }
        }
    }
}
