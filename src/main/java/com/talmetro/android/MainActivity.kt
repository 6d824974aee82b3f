/*
 * Hosts the Compose UI: the activity draws edge to edge under CbeTheme, and the navigator obtains
 * the EmulatorViewModel, starts its plugin setup and shows MainScreen.
 */
package com.talmetro.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talmetro.android.ui.MainScreen
import com.talmetro.android.ui.theme.CbeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CbeTheme {
                EmulatorAppNavigator()
            }
        }
    }
}

@Composable
fun EmulatorAppNavigator() {
    val viewModel: EmulatorViewModel = viewModel()
    // The effect runs each time this composable enters composition, so a recreated activity calls
    // initialize again on the same view model.
    LaunchedEffect(viewModel) { viewModel.initialize() }
    MainScreen(viewModel)
}
