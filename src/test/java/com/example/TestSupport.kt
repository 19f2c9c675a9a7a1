/*
 * Shared fixtures for the Robolectric tests: the application context, service URLs, a MainActivity
 * intent, a TestUser that builds one user's database, audio, voice and view-model stack, and
 * helpers that advance the paused main looper. TestUser builds its parts in dependency order
 * (database, repository, engine, manager, then view model) and stores any preferences before the
 * view model exists. waitFor and runFor are how the tests let time pass.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.audio.IncomingCallNotifier
import com.example.audio.LiveKitVoiceManager
import com.example.audio.RealTimeAudioEngine
import com.example.data.local.UserPrefsEntity
import com.example.data.local.VoxAnonDatabase
import com.example.data.repository.VoxAnonRepository
import com.example.ui.viewmodel.VoiceFeedViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use asks ApplicationProvider afresh instead of keeping one captured context.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

fun serviceUrl(port: Int) = "http://127.0.0.1:$port"

/** MainActivity's intent with the service setting pointed at [service] (http://host:port). */
fun appIntent(service: String): Intent = Intent(context, MainActivity::class.java)
    .putExtra(MainActivity.EXTRA_TOKEN_URL, "$service/token")
    .putExtra(MainActivity.EXTRA_LIVEKIT_URL, service.replaceFirst("http", "ws"))

/** One user's stack, joined as MainActivity joins it, with its own in-memory database. */
class TestUser(val id: String, port: Int, prefs: UserPrefsEntity? = null, partnerJoinTimeoutMs: Long = 20_000) {
    // The database is in memory and belongs to one user, so users in the same process never share
    // matches or preferences.
    private val db = Room.inMemoryDatabaseBuilder(context, VoxAnonDatabase::class.java).build()
    val repository = VoxAnonRepository(db.voxAnonDao())
    // A SupervisorJob keeps one failing child coroutine from cancelling the engine's others.
    val engine = RealTimeAudioEngine(context, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    val manager = LiveKitVoiceManager(context, engine, "${serviceUrl(port)}/token", "ws://127.0.0.1:$port", partnerJoinTimeoutMs)
    val vm: VoiceFeedViewModel

    init {
        // The preferences are stored before the view model is created, so they are already in
        // place when it starts.
        if (prefs != null) runBlocking { repository.updatePreferences(prefs) }
        vm = VoiceFeedViewModel(id, manager, repository, engine, IncomingCallNotifier(context))
    }

    // A getter, so each read returns the current state snapshot, not the one from construction.
    val state get() = vm.uiState.value

    fun release() {
        manager.release()
        db.close()
    }
}

/** Runs the paused main looper (and its clock) until [condition] holds. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The timeout is measured in wall-clock time; runFor relies on this, because its condition
        // never holds, so it always ends here and runCatching swallows the failure.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each round advances the looper clock by 50 ms and runs the work that is due, then sleeps
        // 50 ms of real time so that background threads and the service make progress too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** Keeps the main looper running for [ms], for checks that something does not happen. */
fun runFor(ms: Long) = runCatching { waitFor("", ms) { false } }
