/*
 * Drives an anonymous voice-matching feed. It turns LiveKitVoiceManager callbacks (random match,
 * partner like, topic change, partner hang-up, incoming direct call) and user actions into one
 * ActiveCallUiState flow that the UI reads. Search is restarted from init, page swipes, preference
 * edits and partner hang-ups. Each restart cancels the call timer, clears the call fields and asks
 * the manager to search with preferences read from the repository. A match, an accepted direct
 * call or an outgoing direct call fills the room and partner fields, then starts a one-second
 * timer. Mutual likes in random rooms are saved to the repository at most once per room id.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.IncomingCallNotifier
import com.example.audio.LiveKitVoiceManager
import com.example.audio.RealTimeAudioEngine
import com.example.data.local.AgeGroup
import com.example.data.local.MatchedPartnerEntity
import com.example.data.local.PartnerGender
import com.example.data.local.UserPrefsEntity
import com.example.data.repository.VoxAnonRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class VoiceFeedViewModel(
    private val currentUserId: String,
    private val liveKitManager: LiveKitVoiceManager,
    private val localRepository: VoxAnonRepository,
    val audioEngine: RealTimeAudioEngine,
    private val callNotifier: IncomingCallNotifier
) : ViewModel() {
    /**
     * Every coroutine launched here uses this handler. A throw from the repository or the manager
     * is logged instead of crashing, and any state updates made before the throw stay in place.
     */
    private val vmExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        android.util.Log.e("VoiceFeedViewModel", "VM CoroutineException:", throwable)
    }

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last UI
     * collector leaves. UserPrefsEntity() is shown until the first real value arrives. Internal
     * reads use localRepository.userPrefs.first() directly, so they never see this default.
     */
    val userPrefs: StateFlow<UserPrefsEntity> = localRepository.userPrefs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserPrefsEntity())

    val onlineQueueCount: StateFlow<Int> = liveKitManager.onlineQueueCount

    /**
     * currentTopicIndex points into this list. Every index change wraps with modulo size or is
     * clamped to lastIndex, so with eight topics the index stays within 0..7.
     */
    val icebreakerTopics = listOf(
        "О чём ты обычно думаешь перед сном, когда никто не слышит?",
        "Какой случайный разговор с незнакомцем запомнился тебе на всю жизнь?",
        "Если бы можно было прямо сейчас улететь в любой ночной город, куда бы ты отправился?",
        "Какая песня идеально описывает твоё настроение сегодня вечером?",
        "Во что ты искренне верил в детстве, а потом удивился, как устроен мир?",
        "Что тебя больше всего притягивает в голосе человека с первых секунд?",
        "Какой самый спонтанный поступок ты совершал за последний год?",
        "Если бы у тебя был свой ночной радиоэфир, о чём бы ты говорил со слушателями?"
    )

    val savedMatches: StateFlow<List<MatchedPartnerEntity>> = localRepository.allMatches
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Every write goes through update { copy(...) }, which retries on concurrent change, so
     * callback threads and UI calls cannot lose each other's fields.
     */
    private val _uiState = MutableStateFlow(ActiveCallUiState())
    val uiState: StateFlow<ActiveCallUiState> = _uiState.asStateFlow()

    /**
     * Holds at most one running timer: startCallTimer cancels the previous job before launching,
     * and starting a search cancels it too.
     */
    private var callTimerJob: Job? = null

    // Combined user voice level from LiveKit and the local audio engine
    val userVoiceLevel: StateFlow<Float> = combine(
        liveKitManager.userVoiceLevel,
        audioEngine.userVoiceLevel
    ) { liveKitLevel, engineLevel ->
        if (liveKitLevel > 0f) (liveKitLevel * 0.6f + 0.4f) else engineLevel
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)

    val partnerVoiceLevel: StateFlow<Float> = liveKitManager.partnerVoiceLevel

    /**
     * Pass-through flows owned by the manager; toggleMute and toggleSpeaker change them only
     * through the manager.
     */
    val isMuted: StateFlow<Boolean> = liveKitManager.isMuted
    val isSpeakerOn: StateFlow<Boolean> = liveKitManager.isSpeakerOn
    val isCallConnecting: StateFlow<Boolean> = liveKitManager.isCallConnecting
    val isPartnerInCallRoom: StateFlow<Boolean> = liveKitManager.isPartnerInCallRoom

    /**
     * Room id whose mutual match was already saved. Both the partner-like callback and
     * toggleLikeCurrentPartner can reach persistMutualMatchIfNeeded for the same room, and this
     * stops a second save.
     */
    private var mutualSavedForRoomId = ""
    /**
     * Lets the OS notification fire once per direct-call room, while the in-app offer is refreshed
     * on every invite.
     */
    private var lastNotifiedDirectRoomId = ""

    /**
     * Callbacks are assigned before the first search starts, so a match reported by that search
     * already finds its handler set.
     */
    init {
        wireLiveKitCallbacks()
        observeConnectionErrors()
        startRealMatchmakingSearch()
    }

    private fun observeConnectionErrors() {
        viewModelScope.launch(vmExceptionHandler) {
            // Each emitted error replaces errorBanner. A new random match also clears the banner
            // by setting it to null.
            liveKitManager.connectionError.collect { error ->
                _uiState.update { st -> st.copy(errorBanner = error) }
            }
        }
    }

    /**
     * Assigns plain property callbacks on the manager. Each assignment replaces whatever handler
     * was there before, so this must run only once per manager.
     */
    private fun wireLiveKitCallbacks() {
        // REAL MATCHMAKING: когда кто-то реально подключился к общей комнате
        liveKitManager.onMatchedWithPartner = { assignment ->
            val pGender = try {
                // valueOf throws for a name outside the enum, and the catch falls back to FEMALE.
                // The age is then clamped, so 70 becomes 65 and 16 becomes 18.
                PartnerGender.valueOf(assignment.partnerGender)
            } catch (_: Throwable) {
                PartnerGender.FEMALE
            }
            val pAge = assignment.partnerAge.coerceIn(18, 65)

            _uiState.update { st ->
                st.copy(
                    isWaitingForRealPartner = false,
                    activeRoomId = assignment.roomId,
                    isCaller = assignment.isCaller,
                    partnerUid = assignment.partnerUid,
                    partnerGender = pGender,
                    partnerAge = pAge,
                    callSeconds = 0,
                    isLikedByMe = false,
                    isLikedByPartner = false,
                    isMutualMatch = false,
                    showMutualMatchToast = false,
                    errorBanner = null
                )
            }
            startCallTimer()
            liveKitManager.joinActiveCallRoom(
                roomId = assignment.roomId,
                userId = currentUserId,
                micGranted = _uiState.value.hasMicPermission
            )
        }

        // Когда собеседник прислал "Лайк" в комнате → проверяем взаимность автоматически!
        liveKitManager.onPartnerLikedInCall = {
            val current = _uiState.value
            val nowMutual = current.isLikedByMe
            _uiState.update { st ->
                st.copy(isLikedByPartner = true, isMutualMatch = nowMutual)
            }
            if (nowMutual) {
                persistMutualMatchIfNeeded()
            }
        }

        // Собеседник сменил тему совместно
        liveKitManager.onTopicUpdatedInCall = { newIndex ->
            val safeIdx = newIndex.coerceIn(0, icebreakerTopics.lastIndex)
            _uiState.update { st -> st.copy(currentTopicIndex = safeIdx) }
        }

        // Собеседник нажал завершить звонок
        liveKitManager.onCallEndedByPartner = {
            if (!_uiState.value.isWaitingForRealPartner) {
                // Skipped while already waiting, so a hang-up that arrives during a search does
                // not reset it a second time.
                startRealMatchmakingSearch()
            }
        }

        // 📞 INCOMING DIRECT CALL: IN-APP OFFER & OS NOTIFICATION
        liveKitManager.onIncomingDirectCall = { invite ->
            val cGender = try {
                // Same fallback and clamping as for random matches: an unknown gender name becomes
                // FEMALE, and the age is forced into 18..65.
                PartnerGender.valueOf(invite.callerGender)
            } catch (_: Throwable) {
                PartnerGender.FEMALE
            }
            val cAge = invite.callerAge.coerceIn(18, 65)
            
            _uiState.update { st ->
                st.copy(
                    incomingDirectCall = IncomingDirectCallInvite(
                        roomId = invite.roomId,
                        callerUid = invite.callerUid,
                        callerGender = cGender,
                        callerAge = cAge
                    )
                )
            }

            // Уведомляем о входящем звонке один раз на комнату
            if (lastNotifiedDirectRoomId != invite.roomId) {
                // The room id is recorded before notifying. A repeated invite for the same room
                // updates incomingDirectCall but posts no new notification, and declining does not
                // reset this value.
                lastNotifiedDirectRoomId = invite.roomId
                callNotifier.notifyIncomingDirectCall(
                    roomId = invite.roomId,
                    callerLabel = cGender.labelForAge(cAge),
                    callerAge = cAge
                )
            }
        }
    }

    /**
     * Callers must set isWaitingForRealPartner to false before calling this; otherwise the loop
     * condition fails at once and the timer never ticks.
     */
    private fun startCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = viewModelScope.launch(vmExceptionHandler) {
            // The flag is checked on every tick, so the timer also stops by itself one tick after
            // a search starts, even without the cancel.
            while (isActive && !_uiState.value.isWaitingForRealPartner) {
                // The delay comes first, so callSeconds reaches 1 after the first full second and
                // counts whole elapsed seconds.
                delay(1000)
                _uiState.update { st -> st.copy(callSeconds = st.callSeconds + 1) }
            }
        }
    }

    /**
     * Called only after the state already shows both likes. The save uses the snapshot taken here,
     * not later state.
     */
    private fun persistMutualMatchIfNeeded() {
        val st = _uiState.value
        val rid = st.activeRoomId
        // Returns for blank ids, for ids starting with "direct_", and for a room already saved.
        // Direct calls started from a saved match are already marked mutual.
        if (rid.isBlank() || rid.startsWith("direct_") || mutualSavedForRoomId == rid) return
        // Recorded before the save coroutine starts, so a second call for the same room returns
        // even while the first save is still pending.
        mutualSavedForRoomId = rid

        // An out-of-range index falls back to the first topic instead of throwing.
        val topic = if (st.currentTopicIndex in icebreakerTopics.indices) {
            icebreakerTopics[st.currentTopicIndex]
        } else {
            icebreakerTopics.first()
        }

        // Short calls are stored as at least 5 seconds: 2 becomes 5, and 40 stays 40.
        val secs = st.callSeconds.coerceAtLeast(5)
        val genderText = st.partnerGender.labelForAge(st.partnerAge)

        _uiState.update { it.copy(isMutualMatch = true, showMutualMatchToast = true) }

        viewModelScope.launch(vmExceptionHandler) {
            // The prefixes are stripped in the order room_, ready_, vox_, then the last six
            // characters are kept. For example, "room_ab12cd34ef" gives "cd34ef". matchDocId uses
            // only the first 16 characters of the partner uid.
            localRepository.saveMatch(
                MatchedPartnerEntity(
                    sessionCode = rid.removePrefix("room_")
                        .removePrefix("ready_")
                        .removePrefix("vox_")
                        .takeLast(6),
                    partnerUid = st.partnerUid,
                    matchDocId = "match_${st.partnerUid.take(16)}",
                    gender = st.partnerGender.name,
                    age = st.partnerAge,
                    voiceTimbre = "$genderText • LiveKit HD",
                    moodTag = "Взаимная симпатия",
                    favoriteTopic = topic,
                    callDurationSeconds = secs
                )
            )
            // The toast is hidden 3.5 seconds after saveMatch returns. This runs in the same
            // coroutine, so the delay starts after the save.
            delay(3500)
            _uiState.update { it.copy(showMutualMatchToast = false) }
        }
    }

    // === ACTIONS & INTENTS ===

    fun onMicPermissionChanged(granted: Boolean) {
        _uiState.update { it.copy(hasMicPermission = granted) }
        // The permission is stored in state before the manager is told. Later joins read
        // hasMicPermission from state.
        liveKitManager.onMicPermissionChanged(granted)
    }

    /**
     * Re-settling on the same page is ignored, so it neither replays the tone nor restarts the
     * search.
     */
    fun onPageSettled(newPageIndex: Int) {
        val current = _uiState.value
        if (newPageIndex == current.currentPageIndex) return

        // totalFeedSlots only grows: on page 5 with 12 slots it becomes 15. The topic index
        // follows the page, so page 7 maps to (7+1) % 8 = 0.
        _uiState.update { st ->
            st.copy(
                currentPageIndex = newPageIndex,
                totalFeedSlots = st.totalFeedSlots.coerceAtLeast(newPageIndex + 10),
                currentTopicIndex = (newPageIndex + 1) % icebreakerTopics.size
            )
        }

        audioEngine.playSwipeConnectTone()
        // Every new page abandons the current call state and starts a fresh search.
        startRealMatchmakingSearch()
    }

    fun acceptIncomingDirectCall() {
        // With no pending invite (already answered or declined), nothing happens.
        val invite = _uiState.value.incomingDirectCall ?: return
        callNotifier.dismissNotification()
        
        // The manager is answered before the local state changes and before joining the room.
        liveKitManager.respondIncomingDirectCall(currentUserId, isAccepted = true)
        
        // A direct call starts already liked both ways and mutual, so the like button and the save
        // path do nothing for it.
        _uiState.update { st ->
            st.copy(
                isWaitingForRealPartner = false,
                activeRoomId = invite.roomId,
                isCaller = false,
                partnerUid = invite.callerUid,
                partnerGender = invite.callerGender,
                partnerAge = invite.callerAge,
                callSeconds = 0,
                isLikedByMe = true,
                isLikedByPartner = true,
                isMutualMatch = true,
                activeTab = 0,
                incomingDirectCall = null
            )
        }
        // The timer starts after the state has left waiting, as startCallTimer requires.
        startCallTimer()
        liveKitManager.joinActiveCallRoom(
            roomId = invite.roomId,
            userId = currentUserId,
            micGranted = _uiState.value.hasMicPermission
        )
    }

    fun declineIncomingDirectCall() {
        callNotifier.dismissNotification()
        // The offer is cleared before the refusal is sent. lastNotifiedDirectRoomId is kept, so
        // the same room does not notify again.
        _uiState.update { it.copy(incomingDirectCall = null) }
        liveKitManager.respondIncomingDirectCall(currentUserId, isAccepted = false)
    }

    fun startRealMatchmakingSearch() {
        // Cancelling first stops the old call's counter before callSeconds is reset to 0.
        callTimerJob?.cancel()
        audioEngine.stopPartnerSpeech()
        
        // Only call, like and toast fields are reset. Partner fields, the topic index and any
        // pending incomingDirectCall stay as they were.
        _uiState.update { st ->
            st.copy(
                isWaitingForRealPartner = true,
                activeRoomId = "",
                callSeconds = 0,
                isLikedByMe = false,
                isLikedByPartner = false,
                isMutualMatch = false,
                showMutualMatchToast = false
            )
        }

        // Запускаем поиск напарника в сервере
        viewModelScope.launch(vmExceptionHandler) {
            // This suspends until the repository emits, so the search always uses stored
            // preferences rather than the StateFlow default.
            val prefs = localRepository.userPrefs.first()
            val myAge = prefs.myAge.coerceIn(18, 65)
            val targetGender = prefs.targetGender
            // An unknown stored age group falls back to ANY, and the age bounds come from that
            // enum entry.
            val targetGroup = try {
                AgeGroup.valueOf(prefs.targetAgeGroup)
            } catch (_: Throwable) {
                AgeGroup.ANY
            }
            
            liveKitManager.startMatchmakingInLobby(
                userId = currentUserId,
                myGender = prefs.myGender,
                myAge = myAge,
                targetGender = targetGender,
                targetAgeMin = targetGroup.minAge,
                targetAgeMax = targetGroup.maxAge
            )
        }
    }

    fun selectTargetGender(gender: PartnerGender) {
        viewModelScope.launch(vmExceptionHandler) {
            // Read-modify-write of the stored preferences. The new search starts only after
            // updatePreferences returns.
            val newPrefs = localRepository.userPrefs.first().copy(targetGender = gender.name)
            localRepository.updatePreferences(newPrefs)
            startRealMatchmakingSearch()
        }
    }

    fun selectTargetAgeGroup(ageGroup: AgeGroup) {
        viewModelScope.launch(vmExceptionHandler) {
            val newPrefs = localRepository.userPrefs.first().copy(targetAgeGroup = ageGroup.name)
            localRepository.updatePreferences(newPrefs)
            startRealMatchmakingSearch()
        }
    }

    fun updateMyGenderAndAge(myGender: PartnerGender, myAge: Int) {
        // The age is clamped before it is stored, so the repository never holds an age outside
        // 18..65 from this path.
        val safeAge = myAge.coerceIn(18, 65)
        viewModelScope.launch(vmExceptionHandler) {
            val newPrefs = localRepository.userPrefs.first().copy(
                myGender = myGender.name,
                myAge = safeAge
            )
            localRepository.updatePreferences(newPrefs)
            startRealMatchmakingSearch()
        }
    }

    fun nextIcebreakerTopic() {
        val current = _uiState.value
        // The index wraps: from 7 it goes to 0.
        val nextIndex = (current.currentTopicIndex + 1) % icebreakerTopics.size
        _uiState.update { st -> st.copy(currentTopicIndex = nextIndex) }

        // Uses the snapshot from before the update. The new index is sent to the partner only
        // while in a room; otherwise the change stays local.
        if (!current.isWaitingForRealPartner && current.activeRoomId.isNotBlank()) {
            liveKitManager.sendTopicUpdateInActiveCall(nextIndex)
        }
    }

    fun toggleLikeCurrentPartner() {
        val current = _uiState.value
        // Returns without change while searching, with no room, or once already liked. Liking is
        // one-way here.
        if (current.isWaitingForRealPartner || current.activeRoomId.isBlank() || current.isLikedByMe) return

        // If the partner liked first, this like completes the match.
        val nowMutual = current.isLikedByPartner
        _uiState.update { st ->
            st.copy(isLikedByMe = true, isMutualMatch = nowMutual)
        }

        // The like is sent even when the match is not yet mutual. The partner's side sees it
        // through its own like callback.
        liveKitManager.sendLikeInActiveCall()

        if (nowMutual) {
            persistMutualMatchIfNeeded()
        }
    }

    fun callSavedMatch(match: MatchedPartnerEntity) {
        viewModelScope.launch(vmExceptionHandler) {
            val prefs = localRepository.userPrefs.first()
            val partnerId = match.partnerUid
            
            // A blank uid cannot be called, so the user is sent to tab 0 and a random search
            // instead.
            if (partnerId.isNotBlank()) {
                val targetGender = try {
                    PartnerGender.valueOf(match.gender)
                } catch (_: Throwable) {
                    PartnerGender.FEMALE
                }
                val targetAge = match.age.coerceIn(18, 65)
                
                // The state is updated only after the manager passes back the direct room id.
                // Unlike an accepted invite, no joinActiveCallRoom call is made here; the manager
                // receives the caller's mic permission directly.
                liveKitManager.sendDirectCallInvite(
                    callerId = currentUserId,
                    callerGender = prefs.myGender,
                    callerAge = prefs.myAge.coerceIn(18, 65),
                    targetId = partnerId,
                    targetGender = targetGender.name,
                    targetAge = targetAge,
                    callerMicGranted = _uiState.value.hasMicPermission
                ) { directRoomId ->
                    _uiState.update { st ->
                        st.copy(
                            isWaitingForRealPartner = false,
                            activeRoomId = directRoomId,
                            isCaller = true,
                            partnerUid = partnerId,
                            partnerGender = targetGender,
                            partnerAge = targetAge,
                            callSeconds = 0,
                            isLikedByMe = true,
                            isLikedByPartner = true,
                            isMutualMatch = true,
                            activeTab = 0
                        )
                    }
                    // The timer starts after the state has left waiting, as startCallTimer
                    // requires.
                    startCallTimer()
                }
            } else {
                _uiState.update { it.copy(activeTab = 0) }
                startRealMatchmakingSearch()
            }
        }
    }

    fun deleteSavedMatch(id: Long) {
        viewModelScope.launch(vmExceptionHandler) {
            // Deletes by id only. savedMatches updates when the repository flow emits again.
            localRepository.deleteMatch(id)
        }
    }

    fun setActiveTab(tabIndex: Int) {
        _uiState.update { it.copy(activeTab = tabIndex) }
    }

    fun setShowMyParamsSheet(visible: Boolean) {
        _uiState.update { st -> st.copy(showMyParamsSheet = visible) }
    }

    fun toggleMute() {
        liveKitManager.toggleMute()
    }

    fun toggleSpeaker() {
        liveKitManager.toggleSpeaker()
    }

    override fun onCleared() {
        super.onCleared()
        // Any shown call notification is dismissed before the manager is released. viewModelScope
        // is cancelled by the framework, which ends the timer and the collectors.
        callNotifier.dismissNotification()
        liveKitManager.release()
    }
}
