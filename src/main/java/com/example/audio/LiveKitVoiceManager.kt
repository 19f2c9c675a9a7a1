/*
 * Talks to the matchmaking service over JSON HTTP and to a LiveKit room for the active call, and
 * reports to the view model through callback fields and StateFlows. startMatchmakingInLobby starts
 * a loop that joins the lobby once, then every 400 ms reads the queue size, a match and any direct
 * invite. joinActiveCallRoom starts a call job that arms a partner-join watchdog, polls the room
 * state, and connects the room with a token from tokenUrl. activeCallRoomId is the shared guard:
 * leaveActiveCall clears it first, so queued work for an old room is dropped. Every HTTP call goes
 * through request, which sets and clears connectionError.
 */
package com.example.audio

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.example.BuildConfig
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * One user's side of the service: the matchmaking lobby, the active call's LiveKit room (with the
 * room-state poll beside it), likes, topics and direct calls. The service's HTTP API lives on the
 * host of tokenUrl. Callbacks reach the view model on the main thread, and every change of the
 * active call happens there too.
 */
class LiveKitVoiceManager(
    context: Context,
    private val audioEngine: RealTimeAudioEngine,
    private val tokenUrl: String = BuildConfig.LIVEKIT_TOKEN_URL,
    private val liveKitUrl: String = BuildConfig.LIVEKIT_URL,
    private val partnerJoinTimeoutMs: Long = 20_000L
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val apiBase = URL(tokenUrl).let { "${it.protocol}://${it.authority}" }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing child, such as a poll or a publish, from cancelling its
     * siblings. Dispatchers.IO is used because most children block on HTTP.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + LiveKitVoiceExceptionHandler())

    /**
     * Every callback is posted through mainHandler before it is invoked, so the view model
     * receives it on the main thread. A null callback drops the event.
     */
    var onMatchedWithPartner: ((LiveKitMatchAssignment) -> Unit)? = null
    var onPartnerLikedInCall: (() -> Unit)? = null
    var onTopicUpdatedInCall: ((Int) -> Unit)? = null
    var onCallEndedByPartner: (() -> Unit)? = null
    var onIncomingDirectCall: ((LiveKitDirectCallInvite) -> Unit)? = null

    private val _onlineQueueCount = MutableStateFlow(0)
    val onlineQueueCount: StateFlow<Int> = _onlineQueueCount.asStateFlow()

    /** Level of the voice this user publishes to the room; 0 while nothing is sent. */
    private val _userVoiceLevel = MutableStateFlow(0f)
    val userVoiceLevel: StateFlow<Float> = _userVoiceLevel.asStateFlow()

    val partnerVoiceLevel: StateFlow<Float> = audioEngine.partnerVoiceLevel
    val isMuted: StateFlow<Boolean> = audioEngine.isMuted
    val isSpeakerOn: StateFlow<Boolean> = audioEngine.isSpeakerOn

    private val _isCallConnecting = MutableStateFlow(false)
    val isCallConnecting: StateFlow<Boolean> = _isCallConnecting.asStateFlow()

    /**
     * Internal, so other classes in this module can mark the partner as present. The watchdog in
     * joinActiveCallRoom reads it when its timeout expires.
     */
    internal val _isPartnerInCallRoom = MutableStateFlow(false)
    val isPartnerInCallRoom: StateFlow<Boolean> = _isPartnerInCallRoom.asStateFlow()

    /** Set while the service can't be reached; the next answer clears it. */
    private val _connectionError = MutableStateFlow<String?>(null)
    val connectionError: StateFlow<String?> = _connectionError.asStateFlow()

    @Volatile var activeCallRoomId = ""
        private set
    /**
     * A child of callJob, so cancelling callJob also cancels the watchdog. leaveActiveCall only
     * drops this reference.
     */
    @Volatile var partnerJoinWatchdogJob: Job? = null

    @Volatile private var userId = ""
    @Volatile private var searching = false
    @Volatile private var connectedRoom: Room? = null
    private var lobbyJob: Job? = null
    private var callJob: Job? = null
    private var partnerLikeDelivered = false
    /**
     * The last invite room already announced. An invite that later polls report again raises an
     * offer only once.
     */
    private var lastInviteRoomId = ""
    /**
     * Set on the main thread when an offer is shown and consumed once by
     * respondIncomingDirectCall.
     */
    private var pendingInviteRoomId: String? = null

    init {
        // Each captured chunk updates the user's level as level / 100f, so 42 becomes 0.42. Only
        // while a room is connected is the chunk also published as an AUDIO data packet. Before
        // the connection the level still moves, but no audio is sent.
        audioEngine.setOutgoingAudioCallback { audio, level ->
            _userVoiceLevel.value = level / 100f
            val room = connectedRoom ?: return@setOutgoingAudioCallback
            scope.launch {
                publishJsonToRoom(room, JSONObject().put("type", "AUDIO").put("audio", audio).put("level", level))
            }
        }
    }

    fun startMatchmakingInLobby(
        userId: String,
        myGender: String,
        myAge: Int,
        targetGender: String,
        targetAgeMin: Int,
        targetAgeMax: Int
    ) {
        // Drops any active call first, so starting a search never leaves an old call room running.
        leaveActiveCall()
        this.userId = userId
        searching = true
        val entry = JSONObject().put("userId", userId).put("gender", myGender).put("age", myAge)
            .put("targetGender", targetGender).put("ageMin", targetAgeMin).put("ageMax", targetAgeMax)
        // Cancels the previous loop, so only one lobby poll runs at a time. Apart from release,
        // this is the only place the loop stops.
        lobbyJob?.cancel()
        // The lobby stays watched after a match, so direct invites still arrive during a call.
        lobbyJob = scope.launch {
            // queued belongs to this loop. The join POST is retried on every tick until one
            // succeeds; after that only GETs follow.
            var queued = false
            while (isActive) {
                // Any failure in a tick, whether HTTP or JSON, is caught here and retried after
                // the delay. request has already raised connectionError for I/O failures.
                runCatching {
                    if (!queued) {
                        _onlineQueueCount.value = postJson("/api/lobby/join", entry).optInt("queue")
                        queued = true
                    }
                    val lobby = request("GET", "$apiBase/api/lobby/$userId", null)
                    _onlineQueueCount.value = lobby.optInt("queue")
                    val match = lobby.optJSONObject("match")
                    // searching is cleared before the match is posted, so later polls that still
                    // show the same match are ignored until matchmaking starts again. A joined
                    // call also clears searching.
                    if (match != null && searching) {
                        searching = false
                        val assignment = LiveKitMatchAssignment(
                            roomId = match.getString("roomId"),
                            partnerUid = match.getString("partnerUid"),
                            partnerGender = match.getString("partnerGender"),
                            partnerAge = match.getInt("partnerAge"),
                            isCaller = match.getBoolean("isCaller")
                        )
                        mainHandler.post { onMatchedWithPartner?.invoke(assignment) }
                    }
                    lobby.optJSONObject("invite")?.let { invite ->
                        val roomId = invite.getString("roomId")
                        if (roomId != lastInviteRoomId) {
                            lastInviteRoomId = roomId
                            val notifier = IncomingDirectCallNotifier(
                                this@LiveKitVoiceManager, roomId, invite.getString("fromUid"),
                                invite.getString("fromGender"), invite.getInt("fromAge")
                            )
                            // pendingInviteRoomId is set on the main thread just before the
                            // notifier runs. respondIncomingDirectCall, called from the UI,
                            // therefore answers the most recent offer.
                            mainHandler.post {
                                pendingInviteRoomId = roomId
                                notifier.run()
                            }
                        }
                    }
                }
                // The delay sits outside runCatching, so the 400 ms pace also holds after
                // failures. Cancelling lobbyJob ends the loop here.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun joinActiveCallRoom(roomId: String, userId: String, micGranted: Boolean) {
        // Ends the previous call, which cancels its job and releases its room, before setting up
        // the new one. searching=false stops the lobby loop from reporting another match, while
        // the loop keeps running for invites.
        leaveActiveCall()
        searching = false
        this.userId = userId
        activeCallRoomId = roomId
        partnerLikeDelivered = false
        // Stays true until the token fetch and connect either succeed or fail.
        _isCallConnecting.value = true
        @Suppress("DEPRECATION")
        audioManager?.isSpeakerphoneOn = audioEngine.isSpeakerOn.value
        // The room lives as long as this job: leaving the call cancels it and releases the room.
        callJob = scope.launch {
            // If the partner has not been seen in the room within partnerJoinTimeoutMs (20 s by
            // default), the call ends as if the partner had left.
            partnerJoinWatchdogJob = launch {
                delay(partnerJoinTimeoutMs)
                if (!_isPartnerInCallRoom.value) notifyPartnerEndedOnce(roomId)
            }
            // The state poll runs beside the room for the whole call, before and after the
            // connection.
            launch { pollActiveRoomState(roomId, userId) }
            val room = LiveKit.create(appContext)
            try {
                // UNDISPATCHED runs the monitor's setup right away, up to its first suspension, so
                // whatever it arms on the room is in place before connect below.
                launch(start = CoroutineStart.UNDISPATCHED) {
                    ArmCallRoomMonitors(room, this@LiveKitVoiceManager, roomId).run()
                }
                // A failed token fetch or a failed connect both give connected=false. The call
                // then goes on without a room: the state poll feeds likes and topics, and the
                // watchdog can still end the call.
                val connected = runCatching {
                    val token = request(
                        "POST", tokenUrl, JSONObject().put("room", roomId).put("identity", userId)
                    ).getString("token")
                    room.connect(liveKitUrl, token)
                }.isSuccess
                _isCallConnecting.value = false
                if (connected) {
                    // connectedRoom is set only after a successful connect, so audio, likes and
                    // topics are sent to the room only once it can carry them.
                    connectedRoom = room
                    if (micGranted) MicPermissionEnabler(room).run()
                }
                // Keeps the job, and with it the room, alive until leaveActiveCall or release
                // cancels it. The finally block then releases the room.
                awaitCancellation()
            } finally {
                // An identity check, so a room belonging to a newer call is never cleared by this
                // old job's cleanup.
                if (connectedRoom === room) connectedRoom = null
                room.release()
            }
        }
    }

    /** Feeds the partner's likes and topic changes to the call while no voice room is connected. */
    private suspend fun pollActiveRoomState(roomId: String, userId: String) {
        // Starts at 0 for each call, so any topicSeq above 0 counts as new. For example, 3 after 2
        // fires once, and 3 seen again does nothing.
        var seenTopicSeq = 0
        while (true) {
            delay(POLL_INTERVAL_MS)
            val state = runCatching {
                request("GET", "$apiBase/api/rooms/$roomId/state?userId=$userId", null)
            }.getOrNull() ?: continue
            if (state.optBoolean("ended")) {
                notifyPartnerEndedOnce(roomId)
                return
            }
            // While a room is connected, likes and topics arrive as data packets in
            // handleCallRoomDataPacket. The poll then only advances seenTopicSeq, so nothing fires
            // twice.
            val viaRoomState = connectedRoom == null
            if (viaRoomState && state.optBoolean("partnerLiked")) deliverPartnerLike(roomId)
            val topicSeq = state.optInt("topicSeq")
            if (topicSeq > seenTopicSeq) {
                seenTopicSeq = topicSeq
                // A topic change made by this user is not echoed back to them.
                if (viaRoomState && state.optString("topicBy") != userId) {
                    val notifier = TopicUpdatedInCallNotifier(this, state.optInt("topicIndex"))
                    onMainInRoom(roomId) { notifier.run() }
                }
            }
        }
    }

    /**
     * partnerLikeDelivered is reset in joinActiveCallRoom and checked on the main thread. Packets
     * and polls together therefore raise at most one like callback per call.
     */
    private fun deliverPartnerLike(roomId: String) = onMainInRoom(roomId) {
        if (!partnerLikeDelivered) {
            partnerLikeDelivered = true
            PartnerLikedInCallNotifier(this).run()
        }
    }

    /** Runs block on the main thread if roomId is still the active call by then. */
    private fun onMainInRoom(roomId: String, block: () -> Unit) {
        // roomId is captured now and compared on the main thread later, so a block queued before
        // the user left or switched calls is dropped.
        mainHandler.post { if (roomId == activeCallRoomId) block() }
    }

    fun handleCallRoomDataPacket(data: ByteArray, roomId: String) {
        // An early filter on the caller's thread; onMainInRoom checks again on the main thread.
        if (roomId != activeCallRoomId) return
        // A payload that does not parse as JSON is ignored.
        val packet = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull() ?: return
        when (packet.optString("type")) {
            "LIKE" -> deliverPartnerLike(roomId)
            "TOPIC" -> {
                // Reads index, falls back to topicIndex, and gives 0 if neither key is present.
                val notifier = TopicUpdatedInCallNotifier(this, packet.optInt("index", packet.optInt("topicIndex")))
                onMainInRoom(roomId) { notifier.run() }
            }
            "AUDIO" -> audioEngine.onIncomingPartnerAudio(packet.optString("audio"), packet.optInt("level"))
        }
    }

    /** Ends the active call once, however many signals (leave, disconnect, watchdog) report it. */
    fun notifyPartnerEndedOnce(roomId: String) {
        // On the main thread, the first signal for the current room leaves the call, which clears
        // activeCallRoomId. Any later signal for that room then finds a mismatch and returns. An
        // empty id never matches.
        mainHandler.post {
            if (roomId.isEmpty() || roomId != activeCallRoomId) return@post
            leaveActiveCall()
            onCallEndedByPartner?.invoke()
        }
    }

    /**
     * activeCallRoomId is cleared first, so pending onMainInRoom blocks and poll callbacks ignore
     * the old room. Cancelling callJob then releases the room in the job's finally block.
     */
    private fun leaveActiveCall() {
        activeCallRoomId = ""
        callJob?.cancel()
        callJob = null
        connectedRoom = null
        partnerJoinWatchdogJob = null
        _isPartnerInCallRoom.value = false
        _isCallConnecting.value = false
        _userVoiceLevel.value = 0f
    }

    /**
     * Microphone capture follows the permission on every change. If a room is already connected, a
     * grant also enables the microphone there. For a room connected later, joinActiveCallRoom
     * handles this through its micGranted argument.
     */
    fun onMicPermissionChanged(granted: Boolean) {
        audioEngine.startMicrophoneCapture(granted)
        val room = connectedRoom
        if (granted && room != null) scope.launch { MicPermissionEnabler(room).run() }
    }

    fun sendLikeInActiveCall() {
        // The room, room id and user are captured on the caller's thread, so the like goes to the
        // call that was active at the tap, even if it ends before the coroutine runs.
        val sender = LikeInActiveCallSender(connectedRoom, this, activeCallRoomId, userId)
        scope.launch { sender.run() }
    }

    /**
     * As with likes, the room, room id and user are captured before launching, so a late send
     * cannot pick up a newer call.
     */
    fun sendTopicUpdateInActiveCall(index: Int) {
        val room = connectedRoom
        val roomId = activeCallRoomId
        val uid = userId
        scope.launch { sendTopicUpdateInActiveCall(room, this@LiveKitVoiceManager, roomId, uid, index) }
    }

    fun sendDirectCallInvite(
        callerId: String,
        callerGender: String,
        callerAge: Int,
        targetId: String,
        targetGender: String,
        targetAge: Int,
        callerMicGranted: Boolean,
        onRoomReady: ((String) -> Unit)?
    ) {
        // The invite POST returns the new roomId. If the POST or the parse throws, the coroutine
        // stops there and onRoomReady is never reached.
        scope.launch {
            val invite = JSONObject().put("callerId", callerId).put("callerGender", callerGender)
                .put("callerAge", callerAge).put("targetId", targetId)
                .put("targetGender", targetGender).put("targetAge", targetAge)
            val roomId = postJson("/api/direct/invite", invite).getString("roomId")
            val ready = DirectCallInviteRoomReady(onRoomReady, roomId, this@LiveKitVoiceManager, callerId, callerMicGranted)
            mainHandler.post { ready.run() }
        }
    }

    /** Answers the invite last offered; the caller's call ends through its room state on a decline. */
    fun respondIncomingDirectCall(userId: String, isAccepted: Boolean) {
        // Without an offer there is nothing to answer. The id is cleared before the POST, so a
        // second tap sends no second answer.
        val roomId = pendingInviteRoomId ?: return
        pendingInviteRoomId = null
        val answer = JSONObject().put("userId", userId).put("roomId", roomId).put("accepted", isAccepted)
        // The answer is sent once; a failed POST is not retried here.
        scope.launch { postJson("/api/direct/respond", answer) }
    }

    fun toggleMute() {
        // The engine flips its mute state and returns it. When a room is connected, that same
        // state is applied to the room's microphone.
        val muted = audioEngine.toggleMute()
        connectedRoom?.let { room -> scope.launch { toggleMicrophone(room, muted) } }
    }

    fun toggleSpeaker() {
        // The engine flips its own speaker state and returns it, and the system speakerphone flag
        // is set to match.
        @Suppress("DEPRECATION")
        audioManager?.isSpeakerphoneOn = audioEngine.toggleSpeaker()
    }

    suspend fun publishJsonToRoom(room: Room, json: JSONObject) {
        // Data packets are UTF-8 JSON text, the form handleCallRoomDataPacket parses.
        room.localParticipant.publishData(json.toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun postJson(endpoint: String, payload: JSONObject): JSONObject =
        request("POST", apiBase + endpoint, payload)

    /**
     * The blocking HttpURLConnection work runs on IO, with 5 s to connect and 10 s to read.
     */
    private suspend fun request(method: String, url: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        val (code, text) = try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // For statuses of 400 and above the body is on errorStream. A null stream gives an
            // empty body.
            status to ((if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (e: IOException) {
            // Only an IOException marks the service as unreachable. It is rethrown, so the
            // caller's runCatching or coroutine still sees the failure.
            _connectionError.value = CONNECTION_ERROR_TEXT
            throw e
        } finally {
            connection.disconnect()
        }
        // Any answer clears the error, even HTTP 500, because the service was reached. A non-2xx
        // status then throws; for example, a 404 on a GET gives "GET <url>: HTTP 404".
        _connectionError.value = null
        if (code !in 200..299) throw IOException("$method $url: HTTP $code")
        // A 2xx reply whose body is empty or not JSON makes JSONObject throw a JSONException.
        JSONObject(text)
    }

    fun release() {
        // Ends the call before cancelling the scope. After scope.cancel, nothing new can be
        // launched on this manager, and the engine is released last.
        leaveActiveCall()
        scope.cancel()
        audioEngine.release()
    }

    private companion object {
        /**
         * The pace of both the lobby loop and the room-state poll.
         */
        const val POLL_INTERVAL_MS = 400L
        /**
         * The text put into connectionError while the service cannot be reached.
         */
        const val CONNECTION_ERROR_TEXT = "Нет связи с сервером. Переподключаемся…"
    }
}
