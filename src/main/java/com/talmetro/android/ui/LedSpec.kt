/*
 * Pairs a name and color with an Int bit index.
 */
package com.talmetro.android.ui

import androidx.compose.ui.graphics.Color

data class LedSpec(val name: String, val bit: Int, val color: Color)
