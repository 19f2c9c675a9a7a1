/*
 * Tests RealTimeAudioEngine under Robolectric by replacing the audio hardware at both ends: a
 * ShadowAudioRecord source feeds a synthetic signal into microphone capture, and the Track shadow
 * records every short array the engine writes to an AudioTrack. Outgoing packets reach the test
 * through the engine's outgoing-audio callback as (base64 audio, level) pairs. The shadow and the
 * test share state through the companion object: played collects written PCM, attributes keeps the
 * track's audio attributes, and the hold latch can block writes so later chunks stay queued in the
 * engine. setUp clears played and installs the callback; tearDown opens the latch, removes the
 * record source and releases the engine.
 */
package com.example

import android.media.AudioAttributes
import android.media.AudioTrack
import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.audio.RealTimeAudioEngine
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RealTimeAudioEngineTest.Track::class])
class RealTimeAudioEngineTest {
    // ShadowAudioTrack does not pass write(short[]) to its listeners, so this records it.
    @Implements(AudioTrack::class)
    class Track : ShadowAudioTrack() {
        /**
         * Robolectric injects the AudioTrack being shadowed, so the write hook can read the
         * attributes the engine built the track with.
         */
        @RealObject private lateinit var track: AudioTrack

        @Implementation
        protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
            attributes = track.audioAttributes
            played += data.copyOfRange(off, off + size)
            hold?.await(5, TimeUnit.SECONDS)
            return size
        }
    }

    companion object {
        /**
         * Kept in the companion because Robolectric, not the test, creates the shadow instance;
         * played is reset in setUp and hold in tearDown.
         */
        val played = CopyOnWriteArrayList<ShortArray>()
        @Volatile var hold: CountDownLatch? = null
        @Volatile var attributes: AudioAttributes? = null
    }

    private val engine = RealTimeAudioEngine(context, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    private val sent = CopyOnWriteArrayList<Pair<String, Int>>()
    @Volatile private var fed = 0

    /**
     * A sine sampled at 12,000 Hz; e.g. n = 30, hz = 100 gives sin(2π·100·30/12000) = sin(π/2) =
     * 1, so the sample is the full amp.
     */
    private fun tone(n: Int, amp: Int, hz: Int = 440) = (amp * sin(2 * PI * hz * n / 12000)).toInt()
    /**
     * A tolerance that grows with magnitude, using the G.711 mu-law bias of 132: v = 0 gives 4, v
     * = 9600 gives 9732 / 32 = 304.
     */
    private fun halfStep(v: Int) = (abs(v) + 132) / 32
    /**
     * Base64 of all-zero bytes; the tests expect a chunk of n bytes to play back as n samples.
     */
    private fun chunk(bytes: Int) = Base64.encodeToString(ByteArray(bytes), Base64.NO_WRAP)

    private fun capture(signal: (Int) -> Int) {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                // fed counts samples across reads, so the signal continues smoothly from one read
                // to the next, and the 2 ms sleep paces the reads.
                repeat(size) { a[off + it] = signal(fed++).toShort() }
                return size
            }
        })
        engine.startMicrophoneCapture(true)
    }

    @Before fun setUp() {
        played.clear()
        engine.setOutgoingAudioCallback { audio, level -> sent += audio to level }
    }

    @After fun tearDown() {
        // Releases any write still blocked in the shadow before the engine is released.
        hold?.countDown()
        hold = null
        ShadowAudioRecord.clearSource()
        engine.release()
    }

    @Test fun packetPlaysBackAsTheCapturedPcmWithinMuLawStep() {
        capture { tone(it, 3000, 100) }
        waitFor("a packet") { sent.isNotEmpty() }
        engine.enqueuePartnerAudioChunk(sent[0].first)
        waitFor("playback") { played.isNotEmpty() }
        // Expected: the engine's DC high-pass, then its gain, clamped to 3.2 for a 3,000 peak.
        var dc = 0f
        // Each input sample updates a one-pole DC estimate (dc += 0.005·(x − dc)), is truncated
        // after the DC is removed, and is then scaled by 3.2, so a peak of 3000 with dc near 0
        // expects about 9600.
        val y = IntArray(5040) { val x = tone(it, 3000, 100); dc = 0.995f * dc + 0.005f * x; ((x - dc).toInt() * 3.2f).toInt() }
        val out = played[0]
        // One captured packet is 5040 samples; the gate test counts input in the same unit.
        assertEquals(5040, out.size)
        // The partner's voice plays as call speech, so it follows the call's volume and routing.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, attributes!!.usage)
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, attributes!!.contentType)
        // Skips 48 samples at each edge and compares each sample with a 1-2-1 smoothed expected
        // value, weighting the tolerance the same way; at the 9600 peak that is (304 + 2·304 +
        // 304) / 4 + 2 = 306.
        for (i in 48 until 5040 - 48) {
            val want = (y[i - 1] + 2 * y[i] + y[i + 1]) / 4
            val tolerance = (halfStep(y[i - 1]) + 2 * halfStep(y[i]) + halfStep(y[i + 1])) / 4 + 2
            assertTrue("sample $i: ${out[i]} vs $want", abs(out[i] - want) <= tolerance)
        }
    }

    @Test fun gateSendsSpeechThenTwoHangoversThenOneEndMarkerThenNothing() {
        // Two packets of tone followed by silence.
        capture { if (it < 2 * 5040) tone(it, 3000) else 0 }
        // 8 × 5040 + 600 = 40,920 samples, enough for several silent packets after the tone.
        waitFor("8 packets of input") { fed > 8 * 5040 + 600 }
        // An empty audio string is an end marker tagged with its level, a level above 10 counts as
        // speech, and anything else is a hangover tagged with its level; the silent packets after
        // the end marker must send nothing at all.
        val kinds = sent.map { (audio, level) -> if (audio.isEmpty()) "end$level" else if (level > 10) "speech" else "hang$level" }
        assertEquals(listOf("speech", "speech", "hang10", "hang10", "end0"), kinds)
    }

    @Test fun muteStopsPacketsAndZeroesUserLevel() {
        capture { tone(it, 3000) }
        waitFor("packets and a level") { sent.isNotEmpty() && engine.userVoiceLevel.value > 0f }
        // toggleMute returns true when the engine is now muted.
        assertTrue(engine.toggleMute())
        // The 100 ms pause lets a packet already in flight arrive before the list is cleared; the
        // next 500 ms must then produce none.
        Thread.sleep(100)
        sent.clear()
        Thread.sleep(500)
        assertEquals(0, sent.size)
        assertEquals(0f, engine.userVoiceLevel.value)
        engine.toggleMute()
        waitFor("packets again after unmute") { sent.isNotEmpty() }
    }

    @Test fun blankOrCorruptPacketIsIgnored() {
        // Neither the empty string nor the invalid base64 may reach the track; only the 400-byte
        // chunk plays, and it plays exactly once.
        engine.enqueuePartnerAudioChunk("")
        engine.enqueuePartnerAudioChunk("%% not base64 %%")
        engine.enqueuePartnerAudioChunk(chunk(400))
        waitFor("the valid chunk") { played.any { it.size == 400 } }
        assertEquals(listOf(400), played.map { it.size })
    }

    @Test fun stopPartnerSpeechDropsQueuedAudioAndZeroesLevel() {
        // The latch blocks the first write inside the shadow, so the other two chunks stay queued
        // in the engine.
        hold = CountDownLatch(1)
        repeat(3) { engine.onIncomingPartnerAudio(chunk(400), 80) }
        waitFor("first chunk in the track") { played.isNotEmpty() }
        // Level 80 reads back as 0.8.
        assertEquals(0.8f, engine.partnerVoiceLevel.value)
        engine.stopPartnerSpeech()
        assertEquals(0f, engine.partnerVoiceLevel.value)
        hold!!.countDown()
        engine.enqueuePartnerAudioChunk(chunk(200))
        waitFor("the later chunk") { played.any { it.size == 200 } }
        // The two queued 400-sample chunks were dropped, so only the chunk that was already
        // writing and the later 200-sample chunk play.
        assertEquals(listOf(400, 200), played.map { it.size })
    }
}
