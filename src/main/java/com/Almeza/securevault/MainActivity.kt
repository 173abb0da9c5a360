/*
 * Hosts the vault UI and keeps it behind a biometric or screen-lock check. Lifecycle events go to
 * the view model: on resume it gets `authenticate` as a callback, and on pause it is notified. The
 * Compose tree watches the view model's `isAuthenticated` flow and swaps between the lock screen
 * and the vault screen. `authenticate` either sets that flag to true on success or shows a toast,
 * so every unlock path runs through the view model's state.
 */
package com.Almeza.securevault

import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.EaseInOutQuart
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * A FragmentActivity is used because androidx BiometricPrompt needs a fragment-capable host to
 * show its dialog.
 */
class MainActivity : FragmentActivity() {
    /**
     * `viewModels()` scopes the view model to this activity, so authentication and theme state
     * survive configuration changes such as rotation.
     */
    private val viewModel: PasswordViewModel by viewModels()
    /**
     * Assigned in onCreate before the lifecycle observer and the UI can call `authenticate`; any
     * earlier access would throw UninitializedPropertyAccessException.
     */
    private lateinit var biometricManager: SecureVaultBiometricManager

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before `super.onCreate` to take effect.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Prevent screenshots and recent-app previews
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        enableEdgeToEdge()
        // Built before the observer is added and before `setContent`, since both can reach
        // `authenticate` through ON_RESUME or the unlock button.
        biometricManager = SecureVaultBiometricManager(this)
        
        // Authenticate on resume, notify the view model on pause
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.onResume { authenticate() }
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                viewModel.onPause()
            }
        }
        // Registered in onCreate, so the first ON_RESUME after creation already reaches
        // `viewModel.onResume`.
        lifecycle.addObserver(observer)
        
        setContent {
            val windowSizeClass = calculateWindowSizeClass(this)
            val isDarkMode by viewModel.darkMode.collectAsState()
            // The stored setting maps "light" to false and "dark" to true. Any other value, such
            // as "system", follows the device theme.
            val useDark = when(isDarkMode) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }

            AppTheme(darkTheme = useDark) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Collected inside the theme, so flipping the flag only recomposes the
                    // animated switch and not the theme setup.
                    val isAuthenticated by viewModel.isAuthenticated.collectAsState()

                    // On every flag change the new screen fades in over 800 ms while growing from
                    // 95% scale. At the same time the old screen fades out while growing to 105%.
                    AnimatedContent(
                        targetState = isAuthenticated,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = {
                            (fadeIn(animationSpec = tween(800, easing = EaseInOutQuart)) + 
                             scaleIn(initialScale = 0.95f)) togetherWith
                            (fadeOut(animationSpec = tween(800, easing = EaseInOutQuart)) + 
                             scaleOut(targetScale = 1.05f))
                        },
                        label = "auth_anim"
                    ) { auth ->
                        if (auth) {
                            AdaptiveVaultScreen(
                                viewModel = viewModel,
                                windowSizeClass = windowSizeClass,
                                onLock = { viewModel.setAuthenticated(false) }
                            )
                        } else {
                            // A manual retry, for example after the prompt shown on resume was
                            // dismissed.
                            AuthScreen(onUnlock = { authenticate() })
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks availability first, so the prompt is only requested when it can run. Success is the
     * only path that sets the authenticated flag.
     */
    private fun authenticate() {
        if (biometricManager.canAuthenticate()) {
            biometricManager.authenticate(
                onSuccess = { viewModel.setAuthenticated(true) },
                onError = { errorCode, errString ->
                    // Do not show a toast when the prompt was dismissed or canceled
                    val dialogDismissedCodes = listOf(
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    )
                    if (errorCode !in dialogDismissedCodes) {
                        Toast.makeText(this, errString, Toast.LENGTH_SHORT).show()
                    }
                },
                onFailed = {
                    Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show()
                }
            )
        } else {
            // No biometric or screen lock is set up: the vault stays locked
            Toast.makeText(this, getString(R.string.no_screen_lock), Toast.LENGTH_SHORT).show()
        }
    }
}
