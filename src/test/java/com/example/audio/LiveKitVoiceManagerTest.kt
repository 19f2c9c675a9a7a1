/*
 * Drives LiveKitVoiceManager end to end: each test builds TestUser clients that talk to a local
 * VoiceServiceStandIn HTTP server, waits for the match and call state they expose, then calls
 * manager methods directly and asserts on that state. Every user made through user() is recorded
 * so tearDown can release it before the server stops. Checks that something does not happen let a
 * fixed runFor period pass before asserting.
 */
package com.example.audio

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.TestUser
import com.example.runFor
import com.example.serviceUrl
import com.example.waitFor
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import voiceservice.VoiceServiceStandIn

/** The rules the manager adds around a call, against the service stand-in. */
@RunWith(AndroidJUnit4::class)
class LiveKitVoiceManagerTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own server; with no port
     * given it binds a free port chosen by the OS, read back through service.port.
     */
    private val service = VoiceServiceStandIn().start()
    private val users = mutableListOf<TestUser>()

    /**
     * The 20 s partner-join timeout is long enough that only a test which shortens it, as the
     * ghost test does, reaches it.
     */
    private fun user(id: String, port: Int = service.port, partnerJoinTimeoutMs: Long = 20_000) =
        TestUser(id, port, partnerJoinTimeoutMs = partnerJoinTimeoutMs).also { users += it }

    @After
    fun tearDown() {
        users.forEach { it.release() }
        service.stop()
    }

    @Test
    fun packetsOfAnotherRoomAreDroppedAndACallEndsOnce() {
        val a = user("A")
        val b = user("B")
        // Both clients must have joined the same call room before activeRoomId is read as the room
        // the packets are tagged with.
        waitFor("both in the call room") { a.vm.isPartnerInCallRoom.value && b.vm.isPartnerInCallRoom.value }
        val room = a.state.activeRoomId
        val like = """{"type":"LIKE"}""".toByteArray()
        // The same LIKE payload tagged with another room id must leave isLikedByPartner false; the
        // 300 ms wait gives any handling time to run before the absence is asserted.
        a.manager.handleCallRoomDataPacket(like, "room_other")
        runFor(300)
        assertFalse(a.state.isLikedByPartner)
        a.manager.handleCallRoomDataPacket(like, room)
        waitFor("the like of the active room") { a.state.isLikedByPartner }

        var ended = 0
        val searchAgain = a.manager.onCallEndedByPartner
        // Wraps rather than replaces the callback, so the count is added without losing whatever
        // the manager does after a partner ends the call.
        a.manager.onCallEndedByPartner = { ended++; searchAgain?.invoke() }
        // Two notifications for the same room; after the first end arrives, 500 ms more must pass
        // with the count still 1.
        a.manager.notifyPartnerEndedOnce(room)
        a.manager.notifyPartnerEndedOnce(room)
        waitFor("the call ended") { ended > 0 }
        runFor(500)
        assertEquals(1, ended)
    }

    @Test
    fun aPartnerWhoNeverJoinsTheRoomEndsTheCall() {
        // This partner queues through the service alone and never joins the voice room.
        val join = URL("${serviceUrl(service.port)}/api/lobby/join").openConnection() as HttpURLConnection
        join.doOutput = true
        join.outputStream.use {
            it.write("""{"userId":"ghost","gender":"FEMALE","age":30,"targetGender":"ANY","ageMin":18,"ageMax":65}""".toByteArray())
        }
        assertEquals(200, join.responseCode)
        val a = user("A", partnerJoinTimeoutMs = 1_500)
        waitFor("matched with the ghost") { a.state.partnerUid == "ghost" && !a.state.isWaitingForRealPartner }
        waitFor("searching again") { a.state.isWaitingForRealPartner }
        assertFalse(a.vm.isPartnerInCallRoom.value)
    }

    @Test
    fun theErrorBannerShowsWhileTheServiceIsDownAndClearsWhenItAnswers() {
        // Binding port 0 and closing the socket yields a free port with nothing listening, so A
        // starts with no service to answer; the later VoiceServiceStandIn binds that same port.
        val port = ServerSocket(0).use { it.localPort }
        val a = user("A", port)
        waitFor("the error banner") { a.state.errorBanner != null }
        val late = VoiceServiceStandIn(port).start()
        try {
            waitFor("the banner cleared") { a.state.errorBanner == null }
        } finally {
            late.stop()
        }
    }
}
