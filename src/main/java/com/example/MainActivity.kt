/*
 * Builds the single activity's VoiceFeedViewModel from the service addresses, one shared audio
 * engine, the local database repository and the call notifier, then shows VoiceFeedScreen.
 * Microphone permission reaches the view model in two ways: a check on every creation, and the
 * answer to a permission request. The request launcher is a field, so it is registered before the
 * activity starts. Both the first-launch prompt and the screen's permission banner go through
 * askForPermissions.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.audio.IncomingCallNotifier
import com.example.audio.LiveKitVoiceManager
import com.example.audio.RealTimeAudioEngine
import com.example.data.local.VoxAnonDatabase
import com.example.data.repository.VoxAnonRepository
import com.example.ui.screens.VoiceFeedScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.VoiceFeedViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The only screen. The service addresses default to BuildConfig and can be pointed elsewhere
 * (e.g. at the service stand-in on this machine) with the EXTRA_TOKEN_URL / EXTRA_LIVEKIT_URL
 * intent extras.
 */
class MainActivity : ComponentActivity() {
    private lateinit var viewModel: VoiceFeedViewModel

    /**
     * The launcher must be registered while the activity is being constructed, which is why it is
     * a field. By the time an answer arrives, onCreate has set viewModel. Only the RECORD_AUDIO
     * answer is forwarded, and a result map without that key forwards nothing.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            granted[Manifest.permission.RECORD_AUDIO]?.let { viewModel.onMicPermissionChanged(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An extra that is absent reads as null and falls back to the BuildConfig address. Either
        // extra can be overridden without the other.
        val tokenUrl = intent.getStringExtra(EXTRA_TOKEN_URL) ?: BuildConfig.LIVEKIT_TOKEN_URL
        val liveKitUrl = intent.getStringExtra(EXTRA_LIVEKIT_URL) ?: BuildConfig.LIVEKIT_URL
        val factory = viewModelFactory {
            initializer {
                // The same engine instance goes to both the voice manager and the view model, so
                // both see one mute, speaker and level state. The initializer runs only when the
                // provider holds no view model yet, so a configuration change reuses the existing
                // engine and manager.
                val audioEngine = RealTimeAudioEngine(applicationContext, CoroutineScope(SupervisorJob() + Dispatchers.Default))
                VoiceFeedViewModel(
                    currentUserId = anonymousUserId(),
                    liveKitManager = LiveKitVoiceManager(applicationContext, audioEngine, tokenUrl, liveKitUrl),
                    localRepository = VoxAnonRepository(VoxAnonDatabase.getInstance(applicationContext).voxAnonDao()),
                    audioEngine = audioEngine,
                    callNotifier = IncomingCallNotifier(applicationContext)
                )
            }
        }
        // Scoped to this activity, so a rotation returns the same VoiceFeedViewModel instead of
        // calling the factory again.
        viewModel = ViewModelProvider(this, factory)[VoiceFeedViewModel::class.java]

        val micGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Reported on every creation, recreations included, so a permission changed in system
        // settings while the app was away still reaches the view model.
        viewModel.onMicPermissionChanged(micGranted)
        // The null bundle limits the automatic prompt to a fresh start, so a rotation does not ask
        // again. Later requests come from the screen's banner button.
        if (!micGranted && savedInstanceState == null) askForPermissions()

        setContent {
            MyApplicationTheme {
                VoiceFeedScreen(viewModel, onRequestMicPermission = ::askForPermissions)
            }
        }
    }

    private fun askForPermissions() {
        // POST_NOTIFICATIONS only exists from Android 13 (TIRAMISU) on, so older versions request
        // RECORD_AUDIO alone.
        val permissions = listOf(Manifest.permission.RECORD_AUDIO) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        permissionRequest.launch(permissions.toTypedArray())
    }

    /** An anonymous id made once per install. */
    private fun anonymousUserId(): String {
        // The id is read back on every call. Only when the key is absent does it build "anon_"
        // plus the first 12 characters of a random UUID, which are eight hex digits, a hyphen and
        // three more. It then stores that value with apply, which writes in the background.
        val prefs = getSharedPreferences("voxanon", MODE_PRIVATE)
        return prefs.getString("anon_user_id", null)
            ?: "anon_${UUID.randomUUID().toString().take(12)}".also { prefs.edit().putString("anon_user_id", it).apply() }
    }

    companion object {
        /**
         * The intent extra keys read in onCreate to override the BuildConfig service addresses.
         */
        const val EXTRA_TOKEN_URL = "token_url"
        const val EXTRA_LIVEKIT_URL = "livekit_url"
    }
}
