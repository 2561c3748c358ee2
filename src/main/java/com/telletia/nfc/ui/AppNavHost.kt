/*
 * Maps nine plain-string routes to screen composables inside one navigation host that opens on
 * "home". Every screen receives the same view model and controller, so state kept in the view
 * model is shared across screens while the controller switches between them.
 */
package com.telletia.nfc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.telletia.nfc.ui.screens.AdvancedScreen
import com.telletia.nfc.ui.screens.ChipInfoScreen
import com.telletia.nfc.ui.screens.ClassicSectorBrowser
import com.telletia.nfc.ui.screens.GeneralWriteScreen
import com.telletia.nfc.ui.screens.HelpScreen
import com.telletia.nfc.ui.screens.HomeScreen
import com.telletia.nfc.ui.screens.ReadScreen
import com.telletia.nfc.ui.screens.RecordsScreen
import com.telletia.nfc.ui.screens.WriteScreen

/**
 * Callers create and own the controller and view model; this function only wires them into the
 * graph and applies the modifier to the host.
 */
@Composable
fun AppNavHost(
    navController: NavHostController,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = modifier
    ) {
        // Routes take no arguments, so any navigate call must use these exact strings.
        composable("home") { HomeScreen(viewModel, navController) }
        composable("write") { WriteScreen(viewModel, navController) }
        composable("read") { ReadScreen(viewModel, navController) }
        composable("records") { RecordsScreen(viewModel, navController) }
        composable("advanced") { AdvancedScreen(viewModel, navController) }
        composable("help") { HelpScreen(viewModel, navController) }
        composable("general_write") { GeneralWriteScreen(viewModel, navController) }
        composable("chip_info") { ChipInfoScreen(viewModel, navController) }
        composable("classic_sectors") { ClassicSectorBrowser(viewModel, navController) }
    }
}
