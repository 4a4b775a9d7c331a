/*
 * Hosts the app's single Compose screen, asking for camera permission and then showing a splash
 * screen before the main app root. A Compose state flag, seeded from whether a saved bundle
 * exists, switches from splash to root once the splash reports it has finished.
 */
package com.ixvanor.app

import android.Manifest
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.ixvanor.app.ui.theme.StopMotionAppTheme

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, since
     * registering after that point throws.
     */
    private val requestCameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SMA", "MainActivity onCreate saved=${savedInstanceState != null}")
        // Enable edge-to-edge
        enableEdgeToEdge()

        // Request camera runtime permission (no-op if already granted)
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)

        // Determine initial splash visibility: show splash ONLY on fresh launch.
        // On re-created instances (savedInstanceState != null), skip splash and go straight to app.
        val initialSplashDone = savedInstanceState != null

        setContent {
            StopMotionAppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // remember keeps the flag only within this composition and does not save it,
                    // so on recreation it is reseeded from initialSplashDone, which is then true.
                    var splashDone by remember { mutableStateOf(initialSplashDone) }

                    if (!splashDone) {
                        // Setting the flag recomposes this block into AppRoot; nothing here sets
                        // it back to false.
                        SplashScreen(onDone = { splashDone = true })
                    } else {
                        AppRoot()
                    }
                }
            }
        }
    }
}
