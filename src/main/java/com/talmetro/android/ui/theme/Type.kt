package com.talmetro.android.ui.theme

import androidx.compose.material3.Typography

// Material 3 default type scale
val Typography = Typography()
