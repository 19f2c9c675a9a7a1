/*
 * Starts MainActivity through ActivityScenario on a fixed 360×740 dp screen, points it at a
 * locally started VoiceServiceStandIn, and drives its Compose UI as a user would. launch clears
 * the shared Room database, starts the activity and returns the activity's VoiceFeedViewModel, so
 * a test can both click the UI and read state. Other people on the service come from other(),
 * which builds separate TestUser stacks with given preferences. tearDown closes the activity,
 * releases those users, stops the service and clears the AudioRecord source. Stored preferences
 * and posted notifications are read back through repository and the shadow NotificationManager.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.MatchedPartnerEntity
import com.example.data.local.UserPrefsEntity
import com.example.data.local.VoxAnonDatabase
import com.example.data.repository.VoxAnonRepository
import com.example.ui.viewmodel.VoiceFeedViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import voiceservice.VoiceServiceStandIn

/** The app as its users start it: MainActivity against the service stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h740dp")
class FeedScreenTest {
    /**
     * The rule starts no activity itself; it finds the compose hierarchy of the activity that
     * launch starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val service = VoiceServiceStandIn().start()
    private val others = mutableListOf<TestUser>()
    /**
     * Set only by launch(); every test calls launch, and tearDown relies on that when it closes
     * the scenario.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A new repository over the app's singleton database on each access, so reads see what the
     * running app stored.
     */
    private val repository get() = VoxAnonRepository(VoxAnonDatabase.getInstance(context).voxAnonDao())

    private fun launch(): VoiceFeedViewModel {
        // The database is a process-wide singleton: each test starts from an empty one.
        thread { VoxAnonDatabase.getInstance(context).clearAllTables() }.join()
        scenario = ActivityScenario.launch(appIntent(serviceUrl(service.port)))
        lateinit var vm: VoiceFeedViewModel
        // The activity's own ViewModelProvider yields the view model stored for that activity, the
        // one its screen reads.
        scenario.onActivity { vm = ViewModelProvider(it)[VoiceFeedViewModel::class.java] }
        return vm
    }

    private fun other(id: String, prefs: UserPrefsEntity) = TestUser(id, service.port, prefs).also { others += it }

    private fun text(id: Int) = context.getString(id)

    /**
     * Reports absence as false instead of failing the way an assertion would.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun prefs() = runBlocking { repository.userPrefs.first() }

    /**
     * Robolectric records posted notifications; a cancelled one drops out of this list.
     */
    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun tearDown() {
        scenario.close()
        others.forEach { it.release() }
        service.stop()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun startsSearchingInTheDarkTheme() {
        val vm = launch()
        // With no stored preferences the search runs with the default filter, and the banner shows
        // because no permission has been granted yet.
        compose.onNodeWithText("Поиск живого собеседника…").assertIsDisplayed()
        compose.onNodeWithText("Фильтр: Все • любой возраст (без ботов)").assertIsDisplayed()
        compose.onNodeWithText(text(R.string.mic_permission_banner)).assertIsDisplayed()
        // A count of 1 means this user is alone on the service.
        waitFor("queued") { vm.onlineQueueCount.value == 1 }
        scenario.onActivity { assertEquals(0xFF090C14.toInt(), (it.window.decorView.background as ColorDrawable).color) }
        assertNotNull(ResourcesCompat.getFont(context, R.font.montserrat))
        assertNotNull(ResourcesCompat.getFont(context, R.font.open_sans))
    }

    @Test
    fun grantingTheMicrophoneTurnsItOn() {
        // Counts reads from the fake microphone, which Robolectric calls only while an AudioRecord
        // is reading.
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads++
                Thread.sleep(20)
                return size
            }
        })
        val vm = launch()
        runFor(300)
        // Without RECORD_AUDIO, 300 ms of looper time must pass with no reads at all.
        assertEquals(0, reads)
        // The permissions are granted in the shadow first, so the app's check passes when the
        // banner button is clicked.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText(text(R.string.mic_permission_allow)).performClick()
        // Both the state flag and real reads are required, so a flag alone with no capture would
        // fail.
        waitFor("the microphone on") { vm.uiState.value.hasMicPermission && reads > 0 }
        compose.onNodeWithText(text(R.string.mic_permission_banner)).assertDoesNotExist()
    }

    @Test
    fun swipingOrNextPartnerMovesTheFeedAndSearchesAgain() {
        val vm = launch()
        other("B", UserPrefsEntity())
        waitFor("in a call") { vm.isPartnerInCallRoom.value }
        val room = vm.uiState.value.activeRoomId
        // The button moves the pager and also drops the call, so a new room must be searched for.
        compose.onNodeWithText(text(R.string.next_partner_btn)).performClick()
        compose.waitForIdle()
        waitFor("page 1, a new search") { vm.uiState.value.currentPageIndex == 1 && vm.uiState.value.activeRoomId != room }
        compose.onNodeWithText(vm.icebreakerTopics[2]).assertIsDisplayed()
        // The swipe starts on a node of the current page and ends 250 px above its centre after
        // 400 ms, and the pager is then expected to settle on page 2.
        compose.onNodeWithText("Микрофон готов").performTouchInput { swipeUp(endY = centerY - 250f, durationMillis = 400) }
        compose.waitForIdle()
        waitFor("page 2") { vm.uiState.value.currentPageIndex == 2 }
    }

    @Test
    fun matchesTabListsSavedMatchesNewestFirstAndDeletesThem() {
        launch()
        // The two rows differ only in topic and timestamp, and both last 65 s.
        fun match(topic: String, at: Long) = MatchedPartnerEntity(sessionCode = "c", partnerUid = "p", gender = "FEMALE",
            age = 27, voiceTimbre = "Девушка • LiveKit HD", moodTag = "Взаимная симпатия", favoriteTopic = topic,
            callDurationSeconds = 65, matchedAtTimestamp = at)
        runBlocking {
            repository.saveMatch(match("Старая тема", 1_000))
            repository.saveMatch(match("Новая тема", 2_000))
        }
        compose.onNodeWithText(text(R.string.feed_tab_matches)).performClick()
        waitFor("both listed") { shown("Старая тема") && shown("Новая тема") }
        // 65 seconds is shown as minutes and seconds, 01:05; both rows show it, so only the first
        // is checked.
        compose.onAllNodesWithText("01:05")[0].assertIsDisplayed()
        // The first row is the newest one.
        compose.onAllNodesWithContentDescription(text(R.string.delete_match_cd))[0].performClick()
        waitFor("the newest deleted") { !shown("Новая тема") && shown("Старая тема") }
        compose.onAllNodesWithContentDescription(text(R.string.delete_match_cd))[0].performClick()
        // Deleting the last row switches the tab to its empty state.
        waitFor("the empty state") { shown(text(R.string.matches_empty_title)) }
    }

    @Test
    fun aFilterIsStoredAndTheSearchRestartsWithIt() {
        val vm = launch()
        compose.onNodeWithText(text(R.string.gender_female)).performClick()
        compose.onNodeWithText("25–34").performScrollTo().performClick()
        // The chips are stored as the values FEMALE and AGE_25_34.
        waitFor("stored") { prefs().targetGender == "FEMALE" && prefs().targetAgeGroup == "AGE_25_34" }
        waitFor("the filter line") { shown("Фильтр: Девушки • 25–34 лет (без ботов)") }
        // Neither the man nor the 40-year-old woman fits the filter of women aged 25–34.
        other("man", UserPrefsEntity(myGender = "MALE", myAge = 28))
        other("woman40", UserPrefsEntity(myGender = "FEMALE", myAge = 40, targetGender = "FEMALE"))
        // Three users stay queued, showing that neither newcomer was paired with the app user.
        waitFor("neither matched") { vm.onlineQueueCount.value == 3 }
        // She fits the filter, and her target of men fits the app user's default profile, so she
        // is the one who gets matched.
        other("woman28", UserPrefsEntity(myGender = "FEMALE", myAge = 28, targetGender = "MALE"))
        waitFor("matched with her") { vm.uiState.value.partnerUid == "woman28" }
    }

    @Test
    fun myProfileIsStoredAndTheSearchRestartsWithIt() {
        val vm = launch()
        compose.onNodeWithText(text(R.string.filter_i_am)).performClick()
        compose.onNodeWithText(text(R.string.my_profile_sheet_title)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.my_gender_female)).performClick()
        // The age slider is found as a node with a SetProgress action and set straight to 30.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        compose.onNodeWithText(text(R.string.done_btn)).performClick()
        waitFor("stored") { prefs().myGender == "FEMALE" && prefs().myAge == 30 }
        // The seeker wants women aged 25–34, which only the newly stored profile (female, 30)
        // satisfies.
        other("seeker", UserPrefsEntity(targetGender = "FEMALE", targetAgeGroup = "AGE_25_34"))
        waitFor("found by a man looking for women of 25–34") { vm.uiState.value.partnerUid == "seeker" }
    }

    @Test
    fun aDirectCallOfferIsDeclinedThenAccepted() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = launch()
        // The app's own anonymous id, read from its shared preferences, is what the caller dials.
        val me = context.getSharedPreferences("voxanon", 0).getString("anon_user_id", null)!!
        val caller = other("caller", UserPrefsEntity(myGender = "FEMALE", myAge = 27, targetGender = "FEMALE"))
        // A saved match whose partner is the app user, so callSavedMatch rings the app instead of
        // searching.
        val saved = MatchedPartnerEntity(sessionCode = "c", partnerUid = me, gender = "MALE", age = 23,
            voiceTimbre = "", moodTag = "", favoriteTopic = "", callDurationSeconds = 5)

        caller.vm.callSavedMatch(saved)
        waitFor("the offer") { vm.uiState.value.incomingDirectCall != null }
        compose.onNodeWithText(text(R.string.incoming_call_title)).assertIsDisplayed()
        // Exactly one notification is posted, and its text comes from the caller's profile: FEMALE
        // and 27 give "Девушка, 27".
        val posted = notifications().single()
        assertEquals(text(R.string.incoming_call_title), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Девушка, 27", posted.extras.getString(Notification.EXTRA_TEXT))
        compose.onNodeWithText(text(R.string.incoming_call_decline)).performClick()
        // Declining sends the caller back to waiting and cancels the notification.
        waitFor("the caller's call ended") { caller.state.isWaitingForRealPartner }
        assertTrue(notifications().isEmpty())

        caller.vm.callSavedMatch(saved)
        // The second offer must post a fresh notification after the first was cancelled.
        waitFor("the second offer") { vm.uiState.value.incomingDirectCall != null && notifications().isNotEmpty() }
        compose.onNodeWithText(text(R.string.incoming_call_accept)).performClick()
        waitFor("both in the direct room") {
            // Accepting puts both users into a room whose id starts with direct_, distinct from
            // the room_ ids used by matchmaking.
            vm.uiState.value.activeRoomId.startsWith("direct_") && vm.isPartnerInCallRoom.value && caller.vm.isPartnerInCallRoom.value
        }
        assertTrue(notifications().isEmpty())
    }
}
