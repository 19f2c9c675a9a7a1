/*
 * Tests VoiceFeedViewModel on its own by invoking the manager's callbacks directly from the test,
 * while the TestUser points at a free port with no server behind it. Matches are read back through
 * the repository's allMatches flow to check what the view model saved.
 */
package com.example.ui.viewmodel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.TestUser
import com.example.audio.LiveKitMatchAssignment
import com.example.data.local.MatchedPartnerEntity
import com.example.data.local.PartnerGender
import com.example.runFor
import com.example.waitFor
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's own rules, with the manager's callbacks fired by hand (no service). */
@RunWith(AndroidJUnit4::class)
class VoiceFeedViewModelTest {
    /**
     * The port comes from a socket closed at once, so no service answers there.
     */
    private val user = TestUser("me", ServerSocket(0).use { it.localPort })
    private val vm = user.vm

    private fun matchInto(roomId: String, gender: String = "MALE") =
        user.manager.onMatchedWithPartner!!(LiveKitMatchAssignment(roomId, "partner", gender, 30, true))

    private fun savedMatches() = runBlocking { user.repository.allMatches.first() }

    @After
    fun tearDown() = user.release()

    @Test
    fun aMutualMatchIsSavedOncePerRoomAndNeverForADirectRoom() {
        // A like before any match must not set isLikedByMe; the string is the assertion's failure
        // message.
        vm.toggleLikeCurrentPartner()
        assertFalse("a like while searching counts", user.state.isLikedByMe)

        matchInto("room_abc123")
        vm.toggleLikeCurrentPartner()
        // The partner's like is delivered twice, and the user's like is toggled once more
        // afterwards; the later check still expects exactly one saved row for this room.
        user.manager.onPartnerLikedInCall!!()
        user.manager.onPartnerLikedInCall!!()
        vm.toggleLikeCurrentPartner()
        waitFor("the match saved") { savedMatches().isNotEmpty() }

        // A room id starting with direct_ still becomes a mutual match, but no row is saved for
        // it; the saved sessionCode is the room id without its room_ prefix ("room_abc123" gives
        // "abc123").
        matchInto("direct_def456")
        user.manager.onPartnerLikedInCall!!()
        vm.toggleLikeCurrentPartner()
        assertTrue(user.state.isMutualMatch)
        runFor(500)
        assertEquals(listOf("abc123"), savedMatches().map { it.sessionCode })
    }

    @Test
    fun topicsWrapAndASettleOnTheSamePageIsIgnored() {
        // Settling on the page already current changes nothing; settling on page 3 moves the page
        // to 3 and the topic index to 4.
        vm.onPageSettled(0)
        assertEquals(0, user.state.currentTopicIndex)
        vm.onPageSettled(3)
        assertEquals(4, user.state.currentTopicIndex)
        assertEquals(3, user.state.currentPageIndex)

        // The partner sets the last topic, so the next topic wraps to index 0.
        user.manager.onTopicUpdatedInCall!!(vm.icebreakerTopics.lastIndex)
        vm.nextIcebreakerTopic()
        assertEquals(0, user.state.currentTopicIndex)
    }

    @Test
    fun anUnknownGenderIsFemaleAndASavedMatchWithoutIdGoesBackToSearch() {
        // A gender string that is not known maps to FEMALE, and the match ends the wait for a real
        // partner.
        matchInto("room_1", gender = "ROBOT")
        assertEquals(PartnerGender.FEMALE, user.state.partnerGender)
        assertFalse(user.state.isWaitingForRealPartner)

        vm.setActiveTab(1)
        // The saved match is built with no id set; calling it from tab 1 must return to searching
        // on tab 0.
        vm.callSavedMatch(MatchedPartnerEntity(sessionCode = "1", gender = "MALE", age = 30, voiceTimbre = "",
            moodTag = "", favoriteTopic = "", callDurationSeconds = 5))
        waitFor("back to search") { user.state.isWaitingForRealPartner && user.state.activeTab == 0 }
    }
}
