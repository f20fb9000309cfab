/*
 * Sets up the app's single activity, which shows the Compose UI inside a MaterialTheme surface,
 * and builds the navigation graph between its screens. The graph starts on HOME, and the home
 * screen's callbacks push the other routes onto the back stack. The multi-device screen has two
 * routes. The CREATE route takes no argument. The join route takes a sessionId path argument and
 * an optional rejoin query flag, and that flag picks between JOIN and REJOIN mode. Leaving a
 * session or the gallery pops back to HOME, which is kept on the stack.
 */
package com.example.sprintmeasurmentapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.sprintmeasurmentapp.ui.HomeScreen
import com.example.sprintmeasurmentapp.ui.gallery.GalleryScreen
import com.example.sprintmeasurmentapp.ui.multidevice.MultiDeviceMode
import com.example.sprintmeasurmentapp.ui.multidevice.MultiDeviceScreen
import com.example.sprintmeasurmentapp.ui.navigation.Routes
import com.example.sprintmeasurmentapp.ui.settings.SettingsScreen
import com.example.sprintmeasurmentapp.ui.test.TestScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface { AppNavHost() }
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun AppNavHost() {
    val nav = rememberNavController()
    // Pops every entry above HOME but keeps HOME itself (inclusive = false). The trailing Unit
    // makes the lambda a () -> Unit, whatever popBackStack returns.
    val goHome = { nav.popBackStack(Routes.HOME, inclusive = false); Unit }
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            // Each home action maps to one route. Rejoining uses the same join route as joining,
            // with the query flag rejoin=true appended; for id "abc" the route is MULTI_JOIN +
            // "/abc?rejoin=true".
            HomeScreen(
                onCreateSession = { nav.navigate(Routes.MULTI_CREATE) },
                onJoinSession = { id -> nav.navigate("${Routes.MULTI_JOIN}/$id") },
                onRejoinSession = { id -> nav.navigate("${Routes.MULTI_JOIN}/$id?rejoin=true") },
                onTestMode = { nav.navigate(Routes.TEST) },
                onGallery = { nav.navigate(Routes.GALLERY) },
                onSettings = { nav.navigate(Routes.SETTINGS) },
            )
        }
        composable(Routes.TEST) { TestScreen(onNavigateSettings = { nav.navigate(Routes.SETTINGS) }) }
        // Back returns to whatever screen opened the gallery, while home clears the stack down to
        // HOME.
        composable(Routes.GALLERY) { GalleryScreen(onNavigateBack = { nav.popBackStack() }, onNavigateHome = goHome) }
        composable(Routes.SETTINGS) { SettingsScreen(onNavigateBack = { nav.popBackStack() }) }
        composable(Routes.MULTI_CREATE) {
            // A new session has no id yet, so the id argument is null; the screen creates the
            // session itself.
            MultiDeviceScreen(MultiDeviceMode.CREATE, null, onNavigateSettings = { nav.navigate(Routes.SETTINGS) }, onLeave = goHome)
        }
        // The rejoin query argument defaults to false, so a plain "<MULTI_JOIN>/<id>" route is an
        // ordinary join.
        composable(
            "${Routes.MULTI_JOIN}/{sessionId}?rejoin={rejoin}",
            arguments = listOf(
                navArgument("sessionId") { type = NavType.StringType },
                navArgument("rejoin") { type = NavType.BoolType; defaultValue = false },
            )
        ) { entry ->
            val args = entry.arguments!!
            // With rejoin=true the screen reconnects to the session with the last known role and
            // device; otherwise it joins as a new device.
            MultiDeviceScreen(
                if (args.getBoolean("rejoin")) MultiDeviceMode.REJOIN else MultiDeviceMode.JOIN,
                args.getString("sessionId"),
                onNavigateSettings = { nav.navigate(Routes.SETTINGS) },
                onLeave = goHome,
            )
        }
    }
}
