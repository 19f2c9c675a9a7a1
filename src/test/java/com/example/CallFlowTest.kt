/*
 * Runs two TestUser stacks against a locally started VoiceServiceStandIn and checks pairing,
 * re-pairing, voice levels, mute and speaker, topic sync and mutual likes. Every user is made
 * through user(), which records it so that tearDown can release each stack before the service
 * stops and the shared AudioRecord source is cleared. matchedPair returns only after both sides
 * report the same non-empty room and see each other in it, so a test built on it can act at once.
 * All waiting goes through waitFor, which advances the paused main looper while it polls.
 */
package com.example

import android.media.AudioManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioRecord
import voiceservice.VoiceServiceStandIn

/** Two users against the service stand-in: matchmaking, the call room, voice, topics, likes. */
@RunWith(AndroidJUnit4::class)
class CallFlowTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own service and
     * port.
     */
    private val service = VoiceServiceStandIn().start()
    /**
     * Users are kept here so that tearDown releases them even when a test fails midway.
     */
    private val users = mutableListOf<TestUser>()

    private fun user(id: String) = TestUser(id, service.port).also { users += it }

    private fun matchedPair(): Pair<TestUser, TestUser> {
        val a = user("A")
        val b = user("B")
        waitFor("both in the call room") {
            // Two empty room ids would compare equal, so an empty id is ruled out first; the
            // partner flags show that both sides have actually joined the room, not just been
            // assigned to it.
            a.state.activeRoomId.isNotEmpty() && a.state.activeRoomId == b.state.activeRoomId &&
                a.vm.isPartnerInCallRoom.value && b.vm.isPartnerInCallRoom.value
        }
        return a to b
    }

    @After
    fun tearDown() {
        users.forEach { it.release() }
        service.stop()
        // The source is a static Robolectric hook, so it is cleared to keep one test's fake
        // microphone out of the next test.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun usersArePairedIntoOneCallRoomAndSearchAgainWhenThePartnerLeaves() {
        val a = user("A")
        // A queue count of 1 with A still waiting shows that a lone user is never matched.
        waitFor("A queued alone") { a.vm.onlineQueueCount.value == 1 && a.state.isWaitingForRealPartner }
        val b = user("B")
        waitFor("both in the call room") { a.vm.isPartnerInCallRoom.value && b.vm.isPartnerInCallRoom.value }
        val room = a.state.activeRoomId
        assertTrue(room.startsWith("room_"))
        assertEquals(room, b.state.activeRoomId)
        assertEquals("B", a.state.partnerUid)
        // B is created without preferences, so 23 comes from the defaults in B's own repository.
        assertEquals(23, a.state.partnerAge)
        assertFalse(a.state.isWaitingForRealPartner || a.vm.isCallConnecting.value)
        // Exactly one side of the pair is the caller.
        assertTrue(a.state.isCaller != b.state.isCaller)

        // B moving to feed page 1 ends the call; since only two users exist, A must find B again
        // in a new, non-empty room.
        b.vm.onPageSettled(1)
        waitFor("A searched again and was paired anew") {
            a.state.activeRoomId.let { it != room && it.isNotEmpty() } && a.state.activeRoomId == b.state.activeRoomId
        }
    }

    @Test
    fun voiceTravelsToThePartnerUntilMuted() {
        val (a, b) = matchedPair()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Reads are paced near real time: 960 samples sleep 80 ms, which is 12 samples per
                // ms.
                Thread.sleep(size / 12L)
                // A sine wave of amplitude 8000 that advances 0.2 rad per sample; t persists
                // across reads, so the wave stays continuous.
                for (i in 0 until size) data[offset + i] = (8000 * sin(t++ * 0.2)).toInt().toShort()
                return size
            }
        })
        // Granting the permission is what starts capture, so the source must be installed before
        // this call.
        a.vm.onMicPermissionChanged(true)
        waitFor("A's voice at B") { b.vm.partnerVoiceLevel.value > 0.1f }
        assertTrue(a.manager.userVoiceLevel.value > 0f)

        a.vm.toggleMute()
        assertTrue(a.vm.isMuted.value)
        waitFor("B's partner ring falls silent") { b.vm.partnerVoiceLevel.value == 0f }
        // A further second with the level still at 0 shows that muting stops sending, not that the
        // level merely dipped.
        runFor(1_000)
        assertEquals(0f, b.vm.partnerVoiceLevel.value)

        val audioManager = context.getSystemService(AudioManager::class.java)!!
        // The speaker starts on in both the view model and the platform AudioManager, and the
        // toggle must change both.
        assertTrue(a.vm.isSpeakerOn.value)
        @Suppress("DEPRECATION")
        assertTrue(audioManager.isSpeakerphoneOn)
        a.vm.toggleSpeaker()
        assertFalse(a.vm.isSpeakerOn.value)
        @Suppress("DEPRECATION")
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun topicChangesReachThePartnerBothWays() {
        val (a, b) = matchedPair()
        // A's advance puts B on index 1, and B's advance then puts A on 2, so each side follows
        // the latest change from either end.
        a.vm.nextIcebreakerTopic()
        waitFor("B on A's topic") { b.state.currentTopicIndex == 1 }
        b.vm.nextIcebreakerTopic()
        waitFor("A on B's topic") { a.state.currentTopicIndex == 2 }
    }

    @Test
    fun mutualLikeIsSavedOnceOnEachSide() {
        val (a, b) = matchedPair()
        val room = a.state.activeRoomId
        a.vm.toggleLikeCurrentPartner()
        waitFor("A's like at B") { b.state.isLikedByPartner }
        // A one-sided like reaches B but does not make a match.
        assertFalse(b.state.isMutualMatch)

        b.vm.toggleLikeCurrentPartner()
        // B's like completes the match locally at once, so no waiting is needed on B's side.
        assertTrue(b.state.isMutualMatch && b.state.showMutualMatchToast)
        waitFor("A sees the mutual match") { a.state.isMutualMatch && a.state.showMutualMatchToast }
        // Leaves time for saving to finish and for any duplicate save to appear before the rows
        // are counted.
        runFor(1_500)
        val saved = runBlocking { a.repository.allMatches.first() }
        assertEquals(1, saved.size)
        assertEquals("B", saved[0].partnerUid)
        // The saved session code is the last six characters of the room id.
        assertEquals(room.takeLast(6), saved[0].sessionCode)
        assertEquals(1, runBlocking { b.repository.allMatches.first() }.size)
        assertNotEquals("", saved[0].favoriteTopic)
    }
}
